/*
 * Wraps a child MediaSource so a timeline exists before the child prepares: a placeholder with
 * fixed masking window and period uids stands in until the child's first real timeline. Periods
 * made before then wait in pendingPeriod and bind to a child period in onChildSourceInfoRefreshed,
 * once the real start position is known. Uids are then mapped both ways between the masking period
 * uid and the child's real one. With lazy preparation and a single-window child, preparing waits
 * until the first period is requested.
 */
package playback;

import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MaskingMediaPeriod;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.TimelineWithUpdatedMediaItem;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;

public final class MaskingSource extends WrappingMediaSource {
  /**
   * True only for lazy preparation with a single-window child; then prepareSourceInternal does
   * nothing and createPeriod starts child preparation.
   */
  public final boolean usePlaceholder;
  public final Timeline.Window tempWindow;
  public final Timeline.Period tempPeriod;

  /**
   * The last period created while timelineReady was false; it stays pending until released, and
   * later refreshes keep clamping its prepare position.
   */
  public MaskingMediaPeriod pendingPeriod;
  public MaskingTimeline timeline;
  /**
   * hasRealTimeline means the timeline came from the child; timelineReady means the child reported
   * since the last prepare; prepareRequested means prepareChildSource ran since then.
   */
  public boolean hasRealTimeline;
  public boolean timelineReady;
  public boolean prepareRequested;

  public MaskingSource(MediaSource mediaSource, boolean useLazyPreparation) {
    super(mediaSource);
    this.usePlaceholder = useLazyPreparation && mediaSource.isSingleWindow();
    tempWindow = new Timeline.Window();
    tempPeriod = new Timeline.Period();
    Timeline timeline = mediaSource.getInitialTimeline();
    if (timeline != null) {
      this.timeline =
          new MaskingTimeline(timeline, /* replacedWindowUid= */ null, /* replacedPeriodUid= */ null);
      hasRealTimeline = true;
    } else {
      MediaItem mediaItem = mediaSource.getMediaItem();
      this.timeline =
          new MaskingTimeline(
              new PlaceholderTimeline(mediaItem),
              Timeline.Window.SINGLE_WINDOW_UID,
              MaskingTimeline.MASKING_PERIOD_UID);
    }
  }

  @Override
  public void prepareSourceInternal() {
    if (!usePlaceholder) {
      prepareRequested = true;
      prepareChildSource();
    }
  }

  @Override
  public MaskingMediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    MaskingMediaPeriod mediaPeriod = new MaskingMediaPeriod(id, allocator, startPositionUs);
    // Fails if the period was already bound to a source.
    mediaPeriod.setMediaSource(mediaSource);
    // With a real timeline the child period is made at once, mapping the masking uid back to the
    // child's real period uid.
    if (timelineReady) {
      Object periodUid = id.periodUid;
      if (timeline.replacedPeriodUid != null && periodUid.equals(MaskingTimeline.MASKING_PERIOD_UID)) {
        periodUid = timeline.replacedPeriodUid;
      }
      mediaPeriod.createPeriod(id.copyWithPeriodUid(periodUid));
    } else {
      // Otherwise the period waits for onChildSourceInfoRefreshed; a deferred child preparation
      // starts on this first request.
      pendingPeriod = mediaPeriod;
      if (!prepareRequested) {
        prepareRequested = true;
        prepareChildSource();
      }
    }
    return mediaPeriod;
  }

  /**
   * Clamps the prepare position of the pending period to the duration of its period in the
   * current timeline. Returns {@code false} if that period is not in the timeline.
   */
  public boolean updatePeriodPosition(long positionUs) {
    MaskingMediaPeriod mediaPeriod = pendingPeriod;
    int idx = timeline.getIndexOfPeriod(mediaPeriod.id.periodUid);
    if (idx == -1) {
      return false;
    }
    timeline.getPeriod(idx, tempPeriod, /* setIds= */ false);
    long durationUs = tempPeriod.durationUs;
    // pendingPeriod must be non-null. A position at or past a known duration moves to its last
    // microsecond: duration 10,000,000 µs turns 12,000,000 into 9,999,999; duration 0 gives 0.
    mediaPeriod.overridePreparePositionUs(
        durationUs != C.TIME_UNSET && positionUs >= durationUs
            ? Math.max(0L, durationUs - 1L)
            : positionUs);
    return true;
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    MaskingMediaPeriod maskingPeriod = (MaskingMediaPeriod) mediaPeriod;
    // Releases the child period, which exists only once createPeriod has run on the masking period.
    maskingPeriod.releasePeriod();
    if (mediaPeriod == pendingPeriod) {
      pendingPeriod = null;
    }
  }

  @Override
  public void releaseSourceInternal() {
    // With timelineReady false, the next onChildSourceInfoRefreshed takes the first-timeline path again.
    // hasRealTimeline is deliberately kept.
    timelineReady = false;
    prepareRequested = false;
    super.releaseSourceInternal();
  }

  @Override
  public void updateMediaItem(MediaItem mediaItem) {
    // A real timeline keeps its uid mapping with only the media item swapped; a placeholder is
    // rebuilt from the new item.
    if (hasRealTimeline) {
      timeline = new MaskingTimeline(
          new TimelineWithUpdatedMediaItem(
              timeline.timeline, mediaItem),
          timeline.replacedWindowUid, timeline.replacedPeriodUid);
    } else {
      timeline =
          new MaskingTimeline(
              new PlaceholderTimeline(mediaItem),
              Timeline.Window.SINGLE_WINDOW_UID,
              MaskingTimeline.MASKING_PERIOD_UID);
    }
    mediaSource.updateMediaItem(mediaItem);
  }

  @Override
  public MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(MediaPeriodId mediaPeriodId) {
    Object periodUid = mediaPeriodId.periodUid;
    // Reverse of the createPeriod mapping: the child's real period uid goes upward as the masking
    // uid, so ids made against the placeholder stay valid.
    if (timeline.replacedPeriodUid != null && timeline.replacedPeriodUid.equals(periodUid)) {
      periodUid = MaskingTimeline.MASKING_PERIOD_UID;
    }
    return mediaPeriodId.copyWithPeriodUid(periodUid);
  }

  @Override
  public void onChildSourceInfoRefreshed(Timeline timeline) {
    MediaPeriodId idForMaskedPeriod = null;
    // Later refreshes swap in the new timeline, keep the uid mapping and re-clamp the pending
    // period.
    if (timelineReady) {
      this.timeline = new MaskingTimeline(
          timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      if (pendingPeriod != null) {
        updatePeriodPosition(pendingPeriod.getPreparePositionOverrideUs());
      }
    } else if (timeline.isEmpty()) {
      if (hasRealTimeline) {
        this.timeline = new MaskingTimeline(
            timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      } else {
        this.timeline =
            new MaskingTimeline(
                timeline, Timeline.Window.SINGLE_WINDOW_UID, MaskingTimeline.MASKING_PERIOD_UID);
      }
    } else {
      timeline.getWindow(0, tempWindow);
      long windowPositionUs = tempWindow.defaultPositionUs;
      Object windowUid = tempWindow.uid;
      if (pendingPeriod != null) {
        // The offset is measured on the old masking timeline; a prepare position 0 in a period at
        // offset 0 matches a default of 0, so the child's default position is used instead.
        long periodOffsetUs = pendingPeriod.getPreparePositionUs();
        // Keep the pending period's position unless it is just the masked window's default position.
        this.timeline.getPeriodByUid(pendingPeriod.id.periodUid, tempPeriod);
        periodOffsetUs += tempPeriod.positionInWindowUs;
        this.timeline.getWindow(0, tempWindow, 0L);
        if (periodOffsetUs != tempWindow.defaultPositionUs) {
          windowPositionUs = periodOffsetUs;
        }
      }
      Pair<Object, Long> periodPosition =
          timeline.getPeriodPositionUs(
              tempWindow, tempPeriod, /* windowIndex= */ 0, windowPositionUs);
      Object periodUid = periodPosition.first;
      long periodPositionUs = periodPosition.second;
      if (hasRealTimeline) {
        this.timeline = new MaskingTimeline(
            timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      } else {
        // For a first real timeline the masking uids now stand for the child's first window uid
        // and the resolved period uid.
        this.timeline =
            new MaskingTimeline(
                timeline, windowUid, periodUid);
      }
      // The pending period binds only if its period is in the new timeline; its id then swaps the
      // masking uid for the child's uid.
      if (pendingPeriod != null && updatePeriodPosition(periodPositionUs)) {
        MediaPeriodId idInTimeline = pendingPeriod.id;
        Object childPeriodUid = idInTimeline.periodUid;
        if (this.timeline.replacedPeriodUid != null
            && childPeriodUid.equals(MaskingTimeline.MASKING_PERIOD_UID)) {
          childPeriodUid = this.timeline.replacedPeriodUid;
        }
        idForMaskedPeriod = idInTimeline.copyWithPeriodUid(childPeriodUid);
      }
    }
    hasRealTimeline = true;
    timelineReady = true;
    // The new timeline is reported before the pending period creates its child period.
    refreshSourceInfo(this.timeline);
    if (idForMaskedPeriod != null) {
      pendingPeriod.createPeriod(idForMaskedPeriod);
    }
  }
}
