/*
 * Returns a value by kind: 0 gives the bridge's state JSON, 1 its tracks JSON; any other kind
 * calls reportFullyDrawn on owner as a BaseActivity and returns null.
 */
package app.galvirio.webbridge;

import java.util.function.Supplier;

import ui.BaseActivity;

public final class ValueSupplier implements Supplier<Object> {

    public final Object owner;
    public final int kind;

    public ValueSupplier(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
    }

    @Override public Object get() {
      switch(kind) {
        case 0: return ((PlayerBridge) owner).stateJson();
        case 1: return ((PlayerBridge) owner).tracksJson();
        default: ((BaseActivity) owner).reportFullyDrawn();
      }
      return null;
    }
  }
