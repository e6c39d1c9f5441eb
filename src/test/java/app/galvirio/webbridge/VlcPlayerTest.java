/*
 * Tests the VLC engine through the bridge. playOnVlc forces the vlc mode, plays a URL from
 * position 90500 and waits for the playing report. The tests then check the view, the controls,
 * stopping, the track JSON and error handling.
 */
package app.galvirio.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import events.EventDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VlcPlayerTest {
  private static final String URL = "http://localhost/live/canal.ts";

  private static PageHarness playOnVlc() throws Exception {
    PageHarness page = new PageHarness();
    page.bridge.setEngine("vlc");
    // The position comes in milliseconds; the test below expects the state to report this same
    // 90500.
    page.bridge.play(URL, "{\"position\":90500}");
    page.await("\"state\":\"playing\"", "\"engine\":\"vlc\"");
    return page;
  }

  @Test
  public void playStartsVlcAtTheGivenPosition() throws Exception {
    PageHarness page = playOnVlc();
    VlcPlayer vlc = (VlcPlayer) page.bridge.currentEngine;

    assertEquals(View.VISIBLE, page.activity.getVideoBox().getVisibility());
    assertEquals(View.VISIBLE, vlc.videoLayout.getVisibility());
    assertSame(page.activity.getVideoBox(), vlc.videoLayout.getParent());
    assertEquals(90500, new JSONObject(page.bridge.getStateJson()).getLong("position"));
    assertTrue(vlc.isActive());
  }

  @Test
  public void leavingTheScreenStopsAndFreesTheEngine() throws Exception {
    PageHarness page = playOnVlc();
    VlcPlayer vlc = (VlcPlayer) page.bridge.currentEngine;

    // Destroying the activity runs onDestroy, which releases the bridge; the engine must stop and
    // the bridge must report idle.
    page.controller.destroy();
    assertFalse(vlc.mediaPlayer.isPlaying());
    assertEquals("idle", new JSONObject(page.bridge.getStateJson()).getString("state"));
  }

  @Test
  public void controlsActOnVlcAndStopDropsAQueuedLoad() throws Exception {
    PageHarness page = playOnVlc();
    VlcPlayer vlc = (VlcPlayer) page.bridge.currentEngine;

    page.bridge.pause();
    page.await("\"state\":\"paused\"");
    page.bridge.resume();
    page.await("\"state\":\"playing\"");
    // The test expects seekTo(-5) to leave the time at 0 and text index -7 to set the SPU track to
    // -1.
    page.bridge.seekTo(-5);
    page.bridge.selectTrack("text", -7);
    // The looper is drained before the player is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, vlc.mediaPlayer.getTime());
    assertEquals(-1, vlc.mediaPlayer.getSpuTrack());

    // A LoadTask built before stop stands for a load still queued when stop runs.
    LoadTask queued = new LoadTask(page.bridge, vlc, URL, 0);
    page.bridge.stop();
    page.await("\"state\":\"idle\"");
    assertEquals(View.GONE, page.activity.getVideoBox().getVisibility());
    assertNull(page.bridge.currentUrl);
    // Running it after stop must leave the player stopped and the state idle.
    queued.run();
    assertFalse(vlc.mediaPlayer.isPlaying());
    assertEquals("idle", new JSONObject(page.bridge.getStateJson()).getString("state"));
  }

  @Test
  public void trackJsonSkipsNegativeIdsNamesUnnamedTracksAndMarksTheSelected() throws Exception {
    // A null track array gives an empty list.
    assertEquals("[]", VlcPlayer.toTrackJson(null, 1).toString());
    // Ids below 0 are skipped and a null name becomes Faixa plus the id; the id equal to the
    // second argument is marked selected, and language comes out empty.
    String json = VlcPlayer.toTrackJson(new MediaPlayer.TrackDescription[] {
        new MediaPlayer.TrackDescription(-1, "Desativar"),
        new MediaPlayer.TrackDescription(3, null),
        new MediaPlayer.TrackDescription(4, "Português"),
    }, 4).toString();
    assertEquals("[{\"index\":3,\"label\":\"Faixa 3\",\"language\":\"\",\"selected\":false},"
        + "{\"index\":4,\"label\":\"Português\",\"language\":\"\",\"selected\":true}]", json);
  }

  @Test
  public void vlcErrorReachesThePageWithoutFallback() throws Exception {
    PageHarness page = playOnVlc();
    VlcPlayer vlc = (VlcPlayer) page.bridge.currentEngine;

    // Fires the error event directly through a kind 20 dispatcher owned by the engine.
    new EventDispatcher(20, vlc).onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError));
    page.await("GalvirioNativeEvent(\"error\"", "VLC_ENCOUNTERED_ERROR", "\"engine\":\"vlc\"");
    // Unlike an ExoPlayer error in auto mode, a VLC error leaves the same engine in place.
    assertSame(vlc, page.bridge.currentEngine);
    assertEquals("idle", vlc.state);
  }
}

