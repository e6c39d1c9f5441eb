/*
 * Answers for a media item before its real timeline is known, with one window and one period, both
 * flagged as placeholders with unknown times. The period's UID is
 * MaskingTimeline.MASKING_PERIOD_UID, so a MaskingTimeline over the real timeline can later report
 * the same ID.
 */
package playback;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

/**
 * Stands in for a media item's timeline before it is known: one dynamic window of unknown
 * duration, with one period.
 */
public final class PlaceholderTimeline extends Timeline {
  private final MediaItem mediaItem;

  public PlaceholderTimeline(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public int getWindowCount() {
    return 1;
  }

  @Override
  public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    // The window is not seekable and every time is unset; the index is ignored, so any index gets
    // this one window.
    window.set(Window.SINGLE_WINDOW_UID, mediaItem, /* manifest= */ null,
        C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, /* isSeekable= */ false, /* isDynamic= */ true,
        /* liveConfiguration= */ null, /* defaultPositionUs= */ 0, /* durationUs= */ C.TIME_UNSET,
        /* firstPeriodIndex= */ 0, /* lastPeriodIndex= */ 0, /* positionInFirstPeriodUs= */ 0);
    window.isPlaceholder = true;
    return window;
  }

  @Override
  public int getPeriodCount() {
    return 1;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period, boolean setIds) {
    // Without setIds, both id and uid come back null.
    return period.set(setIds ? 0 : null, setIds ? MaskingTimeline.MASKING_PERIOD_UID : null,
        /* windowIndex= */ 0, C.TIME_UNSET, /* positionInWindowUs= */ 0,
        AdPlaybackState.NONE, /* isPlaceholder= */ true);
  }

  @Override
  public int getIndexOfPeriod(Object uid) {
    // Any other UID gives C.INDEX_UNSET.
    return MaskingTimeline.MASKING_PERIOD_UID.equals(uid) ? 0 : C.INDEX_UNSET;
  }

  @Override
  public Object getUidOfPeriod(int periodIndex) {
    return MaskingTimeline.MASKING_PERIOD_UID;
  }
}
