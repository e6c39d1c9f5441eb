/*
 * Forwards every query to the wrapped timeline and rewrites two UIDs in each direction.
 * getIndexOfPeriod maps MASKING_PERIOD_UID back before looking it up. PlaceholderTimeline reports
 * the same period UID, so IDs taken from it still resolve here.
 */
package playback;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ForwardingTimeline;

import java.util.Objects;

/**
 * A timeline over another whose replaced window UID shows as {@link Window#SINGLE_WINDOW_UID}
 * and whose replaced period UID shows as {@link #MASKING_PERIOD_UID}, so that periods made
 * against the placeholder keep their IDs once the real timeline arrives.
 */
public final class MaskingTimeline extends ForwardingTimeline {
  /**
   * A plain Object compares by identity, so no real period UID can equal it.
   */
  public static final Object MASKING_PERIOD_UID = new Object();

  /** The timeline shown; public, as ForwardingTimeline's own field is protected. */
  public final Timeline timeline;
  public final Object replacedWindowUid;
  public final Object replacedPeriodUid;

  public MaskingTimeline(Timeline timeline, Object replacedWindowUid, Object replacedPeriodUid) {
    super(timeline);
    this.timeline = timeline;
    this.replacedWindowUid = replacedWindowUid;
    this.replacedPeriodUid = replacedPeriodUid;
  }

  @Override
  public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    timeline.getWindow(windowIndex, window, defaultPositionProjectionUs);
    if (Objects.equals(window.uid, replacedWindowUid)) {
      window.uid = Window.SINGLE_WINDOW_UID;
    }
    return window;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period, boolean setIds) {
    timeline.getPeriod(periodIndex, period, setIds);
    // The UID is rewritten only when setIds is true; otherwise it stays as the wrapped timeline
    // set it.
    if (setIds && Objects.equals(period.uid, replacedPeriodUid)) {
      period.uid = MASKING_PERIOD_UID;
    }
    return period;
  }

  @Override
  public int getIndexOfPeriod(Object uid) {
    return timeline.getIndexOfPeriod(
        MASKING_PERIOD_UID.equals(uid) && replacedPeriodUid != null ? replacedPeriodUid : uid);
  }

  @Override
  public Object getUidOfPeriod(int periodIndex) {
    Object uid = timeline.getUidOfPeriod(periodIndex);
    return Objects.equals(uid, replacedPeriodUid) ? MASKING_PERIOD_UID : uid;
  }
}
