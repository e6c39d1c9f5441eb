/*
 * Holds one reference in a public, non-final field that stays null until set.
 */
package holder;

/**
 * A mutable box: PlayerEventListener reads the PlayerBridge from {@code value}.
 */
public final class Holder {
  public Object value;
}
