/*
 * Plays video through LibVLC behind the VideoPlayer interface. The constructor builds one LibVLC
 * with fixed options and one MediaPlayer whose events go to an EventDispatcher; load attaches the
 * layout once and starts a new Media; the other methods read or drive that MediaPlayer. This class
 * sets state only to "idle" or "buffering", and isActive and state() read it. release must come
 * last, as it frees the native objects.
 */
package app.galvirio.webbridge;

import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateJson;
import android.view.View;

import app.galvirio.tv.MainActivity;

import events.EventDispatcher;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Motor de reprodução baseado em LibVLC.
 */
public final class VlcPlayer implements VideoPlayer {

    public final LibVLC libVlc;
    public final MediaPlayer mediaPlayer;
    public final VLCVideoLayout videoLayout;
    /**
     * Set by the first load so later loads skip attachViews.
     */
    public boolean viewAttached;
    public float rate;
    public String state;
    public final PlayerBridge owner;

    public VlcPlayer(MainActivity activity, PlayerBridge owner) {
      this.owner = owner;
      videoLayout = new VLCVideoLayout(activity);
      videoLayout.setBackgroundColor(Color.BLACK);
      videoLayout.setFocusable(false); // Não rouba o foco.

      final ArrayList<String> options = new ArrayList<>(Arrays.asList(new String[] {
          "--network-caching=2000",
          "--http-reconnect",
          "--no-stats",
          "--aout=opensles",
          "--no-audio-time-stretch",
          "--no-drop-late-frames",
          "--no-skip-frames",
          "--avcodec-skiploopfilter=1"
      }));
      libVlc = new LibVLC(activity, options);
      mediaPlayer = new MediaPlayer(libVlc);
      state = "idle";

      mediaPlayer.setEventListener(new EventDispatcher(20, this));
    }

    /**
     * Turns one kind of track into JSON, skipping negative ids: ids -1, 2, 5 with selectedId 5
     * give index 2 unselected and index 5 selected. index is the VLC track id, which selectTrack
     * passes back; a null name becomes "Faixa <id>", and a null array gives an empty list.
     */
    public static JSONArray toTrackJson(MediaPlayer.TrackDescription[] descriptions, int selectedId)
        throws JSONException {
      JSONArray array = new JSONArray();
      if (descriptions == null) return array;
      for (MediaPlayer.TrackDescription description : descriptions) {
        if (description.id < 0) continue; // Ignora faixas com id negativo.
        array.put(new JSONObject().put("index", description.id)
            .put("label", description.name == null ? "Faixa " + description.id : description.name)
            .put("language", "")
            .put("selected", description.id == selectedId));
      }
      return array;
    }

    @Override public String getName() { return "vlc"; }
    @Override public View getView() { return videoLayout; }

    @Override
    public void load(String url, long startPositionMs, String userAgent) {
      if (!viewAttached) {
        mediaPlayer.attachViews(videoLayout, null, true, false);
        viewAttached = true;
      }

      mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

      final Uri uri = Uri.parse(url);
      final Media media = new Media(libVlc, uri);
      media.setHWDecoderEnabled(true, false);
      // userAgent must not be null, as String.concat rejects null.
      media.addOption(":http-user-agent=".concat(userAgent));
      if (startPositionMs > 0) {
        // The option takes seconds, so 90500 ms becomes ":start-time=90.5"; zero or negative
        // starts add no option.
        media.addOption(":start-time=" + (startPositionMs / 1000.0));
      }
      mediaPlayer.setMedia(media);
      media.release(); // Libera a referência local; o player já recebeu a mídia.
      // Set before play so isActive reports true while the media opens.
      state = "buffering";
      mediaPlayer.play();
    }

    /** Solta as views, o MediaPlayer e a LibVLC nativos; o motor não serve mais depois. */
    public void release() {
      mediaPlayer.detachViews();
      mediaPlayer.release();
      libVlc.release();
    }

    @Override public void play() { mediaPlayer.play(); }
    @Override public void pause() { mediaPlayer.pause(); }

    @Override
    public void stop() {
      mediaPlayer.stop();
      state = "idle";
    }
    @Override public boolean isActive() {
      return mediaPlayer.isPlaying() || "buffering".equals(state);
    }

    @Override
    public void seekTo(long positionMs) {
      // Negative positions clamp to 0, so -500 seeks to the start.
      final long timeMs = Math.max(0L, positionMs);
      mediaPlayer.setTime(timeMs);
    }

    @Override
    public void selectTrack(String type, int index) {
      // Any type other than "audio" selects a subtitle track; negative subtitle indices all become
      // -1, while audio indices pass through unchanged.
      if (type.equals("audio")) mediaPlayer.setAudioTrack(index);
      else mediaPlayer.setSpuTrack(index < 0 ? -1 : index);
    }

    @Override
    public JSONObject state() throws JSONException {
      // A length of 0 or less is sent as duration -1 with the fourth argument true; 120000 gives
      // 120000 and false. Position is clamped to at least 0.
      final long durationMs = mediaPlayer.getLength();
      return PlaybackStateJson.build(
          state,
          Math.max(0L, mediaPlayer.getTime()),
          durationMs > 0L ? durationMs : -1L,
          durationMs <= 0L,
          "vlc");
    }

    @Override
    public JSONObject getTrackInfo() throws JSONException {
      return new JSONObject()
          .put("audio", toTrackJson(mediaPlayer.getAudioTracks(), mediaPlayer.getAudioTrack()))
          .put("text", toTrackJson(mediaPlayer.getSpuTracks(), mediaPlayer.getSpuTrack()));
    }
  }
