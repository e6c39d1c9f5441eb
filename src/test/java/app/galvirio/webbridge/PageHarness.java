/*
 * Builds MainActivity through Robolectric's full setup and watches what the bridge runs in the
 * WebView. await steps the main looper itself and collects each newly evaluated script in order.
 * serve and url stand up a local HTTP server for the engines and httpGet to fetch from.
 */
package app.galvirio.webbridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.galvirio.tv.MainActivity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts MainActivity as the app does and records each script its bridge sends to the page. */
final class PageHarness {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final PlayerBridge bridge;
  final List<String> scripts = new ArrayList<>();
  /**
   * Counts the recorded scripts await has already checked; later calls look only past it, so one
   * script never satisfies two awaits.
   */
  private int matched;
  private String last;

  PageHarness() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
  }

  /**
   * Runs the main looper task by task, moving Robolectric's clock while it is idle, until a script
   * sent after the last one this returned holds every text; returns that script.
   */
  String await(String... texts) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Up to 5000 rounds, and the clock moves 10 ms per idle round, so idle rounds alone span at
    // most 50 s of Robolectric time.
    for (int i = 0; i < 5000; i++) {
      while (matched < scripts.size()) {
        String script = scripts.get(matched++);
        if (Arrays.stream(texts).allMatch(script::contains)) return script;
      }
      if (looper.isIdle()) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        // The real sleep gives other threads a moment to post work to the looper.
        Thread.sleep(1);
      } else {
        looper.runOneTask();
        String script = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        // A script is kept only when it is a different String object from the last one recorded.
        if (script != null && script != last) scripts.add(last = script);
      }
    }
    throw new AssertionError("no script with " + Arrays.toString(texts) + " in " + scripts);
  }

  /** Serves status and body on 127.0.0.1 for any path, keeping the request headers it saw. */
  static HttpServer serve(int status, byte[] body, List<Headers> seen) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      seen.add(exchange.getRequestHeaders());
      // A length of -1 tells HttpServer that no body follows, which is what an empty body needs.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
