package playback;

/**
 * Adds a per-period source info callback to SourceEventListener.
 */
public interface SourceInfoListener extends SourceEventListener {
  void onSourceInfoRefreshed(MediaPeriod mediaPeriod);
}
