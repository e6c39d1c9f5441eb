/*
 * Tests PlayerBridge's page-facing calls on a freshly set-up MainActivity. It covers the device
 * JSON, httpGet answered through GalvirioNativeCallback, the engine mode setter, the idle reports
 * and the video box rectangle.
 */
package app.galvirio.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {

  @Test
  public void deviceJsonHasAStableLocallyAdministeredMac() throws Exception {
    PlayerBridge bridge = new PageHarness().bridge;
    JSONObject device = new JSONObject(bridge.getDeviceJson());

    // Two calls must give the same MAC, written in lowercase, colon-separated hex.
    String mac = device.getString("mac");
    assertEquals(mac, new JSONObject(bridge.getDeviceJson()).getString("mac"));
    assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    // In the first byte, bit 1 set marks a locally administered address and bit 0 clear a unicast
    // one: 0x02 passes and 0x03 fails.
    int first = Integer.parseInt(mac.substring(0, 2), 16);
    assertEquals("locally administered", 2, first & 2);
    assertEquals("not multicast", 0, first & 1);
    assertEquals("android", device.getString("model"));
    assertTrue(device.getString("os_version").startsWith("Android "));
    assertEquals("1.4.1", device.getString("app_version"));
    assertEquals("[\"exo\",\"vlc\"]", device.getJSONArray("engines").toString());
  }

  @Test
  public void httpGetAnswersThePageWithStatusAndBody() throws Exception {
    PageHarness page = new PageHarness();
    List<Headers> seen = new ArrayList<>();
    HttpServer server = PageHarness.serve(201, "olá".getBytes(StandardCharsets.UTF_8), seen);
    try {
      // The request id comes back as the callback's first argument, letting the page pair each
      // answer with its request; headers are passed as a JSON object.
      page.bridge.httpGet("7", PageHarness.url(server, "/epg"), "{\"X-Token\":\"abc\"}");
      page.await("GalvirioNativeCallback(\"7\",201,\"olá\")");
    } finally {
      server.stop(0);
    }
    // The server saw the expected user agent and the header taken from the JSON.
    assertEquals("GalviRio/1.4.1 (Android)", seen.get(0).getFirst("User-Agent"));
    assertEquals("abc", seen.get(0).getFirst("X-Token"));

    // A string that is not a URL still gets an answer, with status 0.
    page.bridge.httpGet("8", "not a url", null);
    page.await("GalvirioNativeCallback(\"8\",0,");
  }

  @Test
  public void engineKeepsOnlyKnownModes() {
    PlayerBridge bridge = new PageHarness().bridge;
    assertEquals("auto", bridge.getEngine());
    bridge.setEngine("vlc");
    // An unknown mode is ignored and leaves the previous one in place.
    bridge.setEngine("mpv");
    assertEquals("vlc", bridge.getEngine());
    bridge.setEngine("exo");
    assertEquals("exo", bridge.getEngine());
  }

  @Test
  public void idleBridgeReportsIdleStateAndNoTracks() {
    PlayerBridge bridge = new PageHarness().bridge;
    // With no engine, the state holds only idle and both track lists are empty.
    assertEquals("{\"state\":\"idle\"}", bridge.getStateJson());
    assertEquals("{\"audio\":[],\"text\":[]}", bridge.getTracksJson());
  }

  @Test
  public void setRectPlacesTheVideoBoxAtFractionsOfItsParent() {
    PageHarness page = new PageHarness();
    page.bridge.setRect(0.25, 0.5, 0.5, 0.25);
    // The looper runs before the layout is read, giving setRect's work and the layout pass their
    // turn.
    shadowOf(Looper.getMainLooper()).idle();

    View parent = (View) page.activity.getVideoBox().getParent();
    assertNotEquals(0, parent.getWidth());
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.activity.getVideoBox().getLayoutParams();
    // Margins and size are truncated fractions of the parent: a 320 by 480 parent with 0.25, 0.5,
    // 0.5, 0.25 gives left 80, top 240, width 160 and height 120.
    assertEquals((int) (parent.getWidth() * 0.25), lp.leftMargin);
    assertEquals((int) (parent.getHeight() * 0.5), lp.topMargin);
    assertEquals((int) (parent.getWidth() * 0.5), lp.width);
    assertEquals((int) (parent.getHeight() * 0.25), lp.height);
  }
}
