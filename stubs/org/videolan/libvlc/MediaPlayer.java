// Stand-in for LibVLC's MediaPlayer (its native core cannot run on a JVM): only what the app
// calls. It keeps a plain player's state; nothing is decoded, so the length is unknown (-1), there
// are no track lists and the time moves only by the media's start time and setTime.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Keeps only a player's state and posts events, unlike LibVLC's player, which decodes and draws
 * media.
 */
public class MediaPlayer {

  public enum ScaleType { SURFACE_BEST_FIT }

  /** A track as LibVLC lists it. */
  public static class TrackDescription {
    public final int id;
    public final String name;

    public TrackDescription(int id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  public static class Event {
    public static final int Playing = 0x104;
    public static final int Paused = 0x105;
    public static final int Stopped = 0x106;
    public static final int EndReached = 0x109;
    public static final int EncounteredError = 0x10a;

    public final int type;

    public Event(int type) {
      this.type = type;
    }
  }

  public interface EventListener {
    void onEvent(Event event);
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private EventListener listener;
  private Media media;
  private boolean playing;
  private long timeMs;
  private int audioTrack = -1;
  private int spuTrack = -1;

  public MediaPlayer(LibVLC libVlc) {}

  public void setEventListener(EventListener listener) {
    this.listener = listener;
  }

  public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager, boolean subtitles,
      boolean textureView) {}

  public void detachViews() {}

  /** Stops for good: the media and the listener are let go. */
  public void release() {
    playing = false;
    media = null;
    listener = null;
  }

  public void setVideoScale(ScaleType scaleType) {}

  /** A new media replaces the old one, stopped, at the media's start time. */
  public void setMedia(Media media) {
    this.media = media;
    playing = false;
    timeMs = media.startTimeMs();
  }

  public void play() {
    if (media == null || playing) return;
    playing = true;
    send(Event.Playing);
  }

  public void pause() {
    if (!playing) return;
    playing = false;
    send(Event.Paused);
  }

  public void stop() {
    playing = false;
    timeMs = 0L;
    send(Event.Stopped);
  }

  public boolean isPlaying() {
    return playing;
  }

  public void setTime(long timeMs) {
    this.timeMs = timeMs;
  }

  public long getTime() {
    return timeMs;
  }

  /**
   * Always -1 here, where LibVLC gives the media's length in milliseconds.
   */
  public long getLength() {
    return -1L;
  }

  /**
   * Always true here, without checking the index, unlike LibVLC, which can report failure.
   */
  public boolean setAudioTrack(int index) {
    audioTrack = index;
    return true;
  }

  public boolean setSpuTrack(int index) {
    spuTrack = index;
    return true;
  }

  public int getAudioTrack() {
    return audioTrack;
  }

  public int getSpuTrack() {
    return spuTrack;
  }

  /**
   * Always null here; LibVLC lists the media's audio tracks.
   */
  public TrackDescription[] getAudioTracks() {
    return null;
  }

  public TrackDescription[] getSpuTracks() {
    return null;
  }

  /** Events reach the listener on the main thread, as LibVLC's do. */
  private void send(int type) {
    final Event event = new Event(type);
    mainHandler.post(() -> {
      if (listener != null) listener.onEvent(event);
    });
  }
}
