package playback;

import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

/**
 * Adds a per-period source info callback to MediaSourceEventListener.
 */
public interface SourceInfoListener extends MediaSourceEventListener {
  void onSourceInfoRefreshed(MediaPeriod mediaPeriod);
}
