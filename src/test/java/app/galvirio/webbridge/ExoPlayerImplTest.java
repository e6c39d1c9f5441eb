/*
 * Drives the bridge's ExoPlayer path end to end against a local HTTP server that is started per
 * test and stopped after it. The tests cover a WAV played to its end and the fallback to VLC when
 * ExoPlayer fails in auto mode. They also cover the error reported when ExoPlayer is forced, and
 * how PlayerEventListener names unlisted error codes.
 */
package app.galvirio.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import holder.Holder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerImplTest {
  private final List<Headers> seen = new ArrayList<>();
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  /** A quarter second of 8 kHz mono 16-bit silence as a WAV file. */
  private static byte[] wav() {
    // 4000 bytes at 16000 bytes per second is 0.25 s; with the 44-byte header, the RIFF size field
    // is 36 + 4000.
    int dataBytes = 4000;
    ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
    // The data section stays zeroed from allocate, which in 16-bit PCM is silence.
    return b.array();
  }

  @Test
  public void autoModePlaysAWavOnExoPlayerToTheEnd() throws Exception {
    server = PageHarness.serve(200, wav(), seen);
    PageHarness page = new PageHarness();
    page.bridge.play(PageHarness.url(server, "/som.wav"), null);

    page.await("\"state\":\"playing\"", "\"engine\":\"exo\"");
    assertTrue(page.bridge.currentEngine instanceof ExoPlayerImpl);
    page.await("\"state\":\"ended\"", "\"engine\":\"exo\"");
    // Takes the last tracks event sent, then cuts its JSON object out from the first ",{" up to
    // the closing parenthesis.
    String tracks = page.scripts.stream().filter(s -> s.contains("(\"tracks\"")).reduce((a, b) -> b).get();
    JSONObject info = new JSONObject(tracks.substring(tracks.indexOf(",{") + 1, tracks.length() - 1));
    assertEquals(1, info.getJSONArray("audio").length());
    assertEquals(0, info.getJSONArray("audio").getJSONObject(0).getInt("index"));
    // The server's recorded request shows that the user agent reached the HTTP data source.
    assertEquals("GalviRio/1.4.1 (Android)", seen.get(0).getFirst("User-Agent"));
  }

  @Test
  public void autoModeFallsBackToVlcOnAnExoPlayerError() throws Exception {
    server = PageHarness.serve(404, new byte[0], seen);
    PageHarness page = new PageHarness();
    String url = PageHarness.url(server, "/sumiu.m3u8");
    page.bridge.play(url, null);

    // In auto mode the 404 makes the bridge switch engines, giving ExoPlayer's error code name as
    // the reason.
    page.await("GalvirioNativeEvent(\"engine\",{\"engine\":\"vlc\",\"reason\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}");
    assertTrue(page.bridge.currentEngine instanceof VlcPlayer);
    // Only one view remains in the video box after the switch, so the failed engine's view is
    // gone.
    assertEquals(1, page.activity.getVideoBox().getChildCount());
    assertEquals(url, page.bridge.currentUrl);
    page.await("\"state\":\"playing\"", "\"engine\":\"vlc\"");
  }

  @Test
  public void exoModeReportsTheErrorToThePage() throws Exception {
    server = PageHarness.serve(404, new byte[0], seen);
    PageHarness page = new PageHarness();
    page.bridge.setEngine("exo");
    page.bridge.play(PageHarness.url(server, "/sumiu.mp4"), null);

    page.await("GalvirioNativeEvent(\"error\"", "\"code\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"", "\"engine\":\"exo\"");
    assertTrue(page.bridge.currentEngine instanceof ExoPlayerImpl);
  }

  @Test
  public void unlistedErrorCodesAreNamedByTheirRange() throws Exception {
    PageHarness page = new PageHarness();
    Holder holder = new Holder();
    holder.value = page.bridge;
    PlayerEventListener listener = new PlayerEventListener(holder);

    listener.onPlayerError(new PlaybackException("custom", null, 1_000_000));
    page.await("\"code\":\"custom error code\"");
    listener.onPlayerError(new PlaybackException("unknown", null, 999));
    page.await("\"code\":\"invalid error code\"");
  }
}
