package playback;

import android.util.Pair;

import media.MediaItem;
import media.Timeline;
import media.TimelinePeriod;
import media.TimelineWindow;

import timeline.MediaItemTimeline;

import upstream.Allocator;

import util.Checks;

/**
 * Wraps a child source and exposes a MaskingTimeline, so periods can be created before the child's
 * first real timeline arrives. Until then a placeholder timeline with fixed window and period UIDs
 * stands in.
 */
public final class MaskingSource extends BaseMediaSource {
  public final boolean usePlaceholder;
  public final TimelineWindow tempWindow;
  public final TimelinePeriod tempPeriod;

  public MaskingMediaPeriod pendingPeriod;
  public MaskingTimeline timeline;
  public boolean hasRealTimeline;
  public boolean timelineReady;
  public boolean prepareRequested;

  public MaskingSource(MediaSource mediaSource, boolean useLazyPreparation) {
    super(mediaSource);
    // Lazy preparation applies only to single-window children. Otherwise prepareSourceInternal
    // prepares the child immediately.
    this.usePlaceholder = useLazyPreparation && mediaSource.isSingleWindow();
    tempWindow = new TimelineWindow();
    tempPeriod = new TimelinePeriod();
    // If the child already has a timeline, it is used with no UID replacement. Otherwise a
    // placeholder for the media item is masked with the fixed UIDs.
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
              TimelineWindow.SINGLE_WINDOW_UID,
              MaskingTimeline.MASKING_PERIOD_UID);
    }
  }

  @Override
  public void prepareSourceInternal() {
    // In lazy mode the child is prepared on the first createPeriod instead.
    if (!usePlaceholder) {
      prepareRequested = true;
      prepareChildSource();
    }
  }

  @Override
  public MaskingMediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    MaskingMediaPeriod mediaPeriod = new MaskingMediaPeriod(id, allocator, startPositionUs);
    Checks.checkState(mediaPeriod.mediaSource == null);
    mediaPeriod.mediaSource = childSource;
    // After the first real timeline, the masking period UID is mapped to the child's real period
    // UID before the child period is created.
    if (timelineReady) {
      Object periodUid = id.periodUid;
      if (timeline.replacedPeriodUid != null && periodUid.equals(MaskingTimeline.MASKING_PERIOD_UID)) {
        periodUid = timeline.replacedPeriodUid;
      }
      mediaPeriod.createChildPeriod(id.copyWithPeriodUid(periodUid));
    } else {
      // Only one period can be pending; a later call here replaces it.
      pendingPeriod = mediaPeriod;
      // prepareRequested makes the child prepare once, whichever of this and prepareSourceInternal
      // runs first.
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
    // Precondition: pendingPeriod is non-null; both callers check it.
    MaskingMediaPeriod mediaPeriod = pendingPeriod;
    int idx = timeline.getIndexOfPeriod(mediaPeriod.id.periodUid);
    if (idx == -1) {
      return false;
    }
    MaskingTimeline timeline = this.timeline;
    TimelinePeriod periodInTimeline = tempPeriod;
    timeline.getPeriod(idx, periodInTimeline, /* setIds= */ false);
    long durationUs = periodInTimeline.durationUs;
    // Apart from that sentinel duration, a position at or past the end is clamped to the last
    // microsecond. Duration 5_000_000 and position 7_000_000 give 4_999_999; duration 0 gives 0.
    mediaPeriod.preparePositionOverrideUs =
        durationUs != -9223372036854775807L && positionUs >= durationUs
            ? Math.max(0L, durationUs - 1L)
            : positionUs;
    return true;
  }

  @Override
  public void onReleased() {
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    // Only periods returned by createPeriod may be passed here.
    MaskingMediaPeriod maskingPeriod = (MaskingMediaPeriod) mediaPeriod;
    // A child period exists only once createChildPeriod has run.
    if (maskingPeriod.mediaPeriod != null) {
      MediaSource mediaSource = maskingPeriod.mediaSource;
      // Fails fast with a NullPointerException if the period was never bound to a source.
      mediaSource.getClass();
      mediaSource.releasePeriod(maskingPeriod.mediaPeriod);
    }
    // Clearing it stops a later timeline refresh from creating a child period for a released
    // period.
    if (mediaPeriod == pendingPeriod) {
      pendingPeriod = null;
    }
  }

  @Override
  public void releaseSource() {
    // With timelineReady false, the next refreshTimeline takes the first-timeline path again.
    // hasRealTimeline is deliberately kept.
    timelineReady = false;
    prepareRequested = false;
    super.releaseSource();
  }

  @Override
  public void setSourceInternal(MediaItem mediaItem) {
    // A real timeline keeps its structure and replaced UIDs and only swaps the media item.
    // Otherwise the placeholder is rebuilt for the new item.
    if (hasRealTimeline) {
      timeline = new MaskingTimeline(
          new MediaItemTimeline(
              timeline.timeline, mediaItem),
          timeline.replacedWindowUid, timeline.replacedPeriodUid);
    } else {
      timeline =
          new MaskingTimeline(
              new PlaceholderTimeline(mediaItem),
              TimelineWindow.SINGLE_WINDOW_UID,
              MaskingTimeline.MASKING_PERIOD_UID);
    }
    childSource.setSourceInternal(mediaItem);
  }

  @Override
  public MediaPeriodId maskPeriod(MediaPeriodId mediaPeriodId) {
    Object periodUid = mediaPeriodId.periodUid;
    if (timeline.replacedPeriodUid != null && timeline.replacedPeriodUid.equals(periodUid)) {
      periodUid = MaskingTimeline.MASKING_PERIOD_UID;
    }
    return mediaPeriodId.copyWithPeriodUid(periodUid);
  }

  @Override
  public void refreshTimeline(Timeline timeline) {
    MediaPeriodId idForMaskedPeriod = null;
    // After the first real timeline: rewrap with the same replaced UIDs and re-clamp the pending
    // position.
    if (timelineReady) {
      this.timeline = new MaskingTimeline(
          timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      if (pendingPeriod != null) {
        updatePeriodPosition(pendingPeriod.preparePositionOverrideUs);
      }
    } else if (timeline.isEmpty()) {
      if (hasRealTimeline) {
        this.timeline = new MaskingTimeline(
            timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      } else {
        this.timeline =
            new MaskingTimeline(
                timeline, TimelineWindow.SINGLE_WINDOW_UID, MaskingTimeline.MASKING_PERIOD_UID);
      }
    } else {
      // First non-empty timeline: work out where the pending period should start in window 0.
      timeline.getWindow(0, tempWindow);
      long windowPositionUs = tempWindow.defaultPositionUs;
      Object windowUid = tempWindow.uid;
      if (pendingPeriod != null) {
        long periodOffsetUs = pendingPeriod.preparePositionUs;
        // Keep the pending period's position unless it is just the masked window's default position.
        this.timeline.getPeriodByUid(pendingPeriod.id.periodUid, tempPeriod);
        periodOffsetUs += tempPeriod.positionInWindowUs;
        // Default position of window 0 in the still-masking timeline, for comparison with the
        // pending offset.
        this.timeline.getWindowProjected(0, tempWindow, 0L);
        if (periodOffsetUs != tempWindow.defaultPositionUs) {
          windowPositionUs = periodOffsetUs;
        }
      }
      // Maps the window-0 position to a period UID and a position in that period of the new
      // timeline.
      Pair<Object, Long> periodPositionUs =
          timeline.getPeriodPositionUs(
              tempWindow, tempPeriod, /* windowIndex= */ 0, windowPositionUs);
      Object periodUid = periodPositionUs.first;
      long periodPositionUs2 = periodPositionUs.second;
      // When no replacement applies, the masking UIDs now stand for the first window and the
      // resolved period of the new timeline.
      if (hasRealTimeline) {
        this.timeline = new MaskingTimeline(
            timeline, this.timeline.replacedWindowUid, this.timeline.replacedPeriodUid);
      } else {
        this.timeline =
            new MaskingTimeline(
                timeline, windowUid, periodUid);
      }
      // The child period is created only if the pending period's UID is in the new timeline.
      if (pendingPeriod != null && updatePeriodPosition(periodPositionUs2)) {
        MediaPeriodId idInTimeline = pendingPeriod.id;
        Object periodUid2 = idInTimeline.periodUid;
        if (this.timeline.replacedPeriodUid != null
            && periodUid2.equals(MaskingTimeline.MASKING_PERIOD_UID)) {
          periodUid2 = this.timeline.replacedPeriodUid;
        }
        idForMaskedPeriod = idInTimeline.copyWithPeriodUid(periodUid2);
      }
    }
    // The timeline is published to listeners before the pending child period is created.
    hasRealTimeline = true;
    timelineReady = true;
    refreshSourceInfo(this.timeline);
    if (idForMaskedPeriod != null) {
      pendingPeriod.createChildPeriod(idForMaskedPeriod);
    }
  }
}
