/*
 * Runs a script in the bridge's WebView through evaluateJavascript with no result callback; both
 * branches of the kind switch make the same call, so kind does not change what runs.
 */
package app.galvirio.webbridge;

public final class JsEvaluateTask implements Runnable {

    public final PlayerBridge owner;
    public final String script;
    public final int kind;

    public JsEvaluateTask(final PlayerBridge owner, final String script, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.script = script;
    }

    @Override public void run() {
      switch (kind) {
        case 0 : this.owner.webView.evaluateJavascript(this.script, null); break;
        default: this.owner.webView.evaluateJavascript(this.script, null);
      }
    }
  }
