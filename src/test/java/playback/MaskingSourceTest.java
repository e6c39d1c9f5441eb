/*
 * Tests MaskingSource with ExoPlayer and with a child whose timeline the test releases by hand.
 * HeldSource keeps the child's timeline in held and counts createPeriod calls. A test can
 * therefore inspect a MaskingMediaPeriod made before the timeline is known, then hand the timeline
 * on.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MaskingMediaPeriod;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MaskingSourceTest {

  /** A one-second silence whose timeline reaches its parent only when the test hands it on. */
  private static final class HeldSource extends WrappingMediaSource {
    Timeline held;
    int periodsCreated;

    HeldSource() {
      super(new SilenceMediaSource(1_000_000));
    }

    @Override
    protected void onChildSourceInfoRefreshed(Timeline timeline) {
      held = timeline;
    }

    void handOn() {
      refreshSourceInfo(held);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
      periodsCreated++;
      return super.createPeriod(id, allocator, startPositionUs);
    }
  }

  private static MaskingMediaPeriod createPendingPeriod(MaskingSource source) {
    // The period is made against the placeholder's period UID and starts at 5 s, past the end of
    // the one-second child.
    return source.createPeriod(new MediaPeriodId(source.timeline.getUidOfPeriod(0)),
        new DefaultAllocator(true, 1024), /* startPositionUs= */ 5_000_000);
  }

  @Test
  public void exoPlayerPlaysAMaskedSourceToTheEnd() throws InterruptedException {
    ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
    // The flag is false here and true in the lazy tests below, where the child is prepared only
    // when the first period is created.
    player.setMediaSource(new MaskingSource(new SilenceMediaSource(1_000_000), false));
    player.prepare();
    player.play();
    // Loops at most 1000 times, with 20 ms of looper time each, until the player ends.
    for (int i = 0; i < 1000 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      Thread.sleep(1);
    }
    assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    player.release();
  }

  @Test
  public void lazySourcePreparesItsChildOnTheFirstPeriodAndClampsThePendingPosition() {
    HeldSource child = new HeldSource();
    MaskingSource source = new MaskingSource(child, true);
    source.prepareSource((s, timeline) -> {}, null, PlayerId.UNSET);
    // With the lazy flag, preparing the source alone must not prepare the child.
    assertNull("child prepared before any period", child.held);

    MaskingMediaPeriod period = createPendingPeriod(source);
    assertNotNull(child.held);
    // The child is prepared, but its timeline is still held, so no child period exists yet.
    assertEquals(0, child.periodsCreated);

    child.handOn();
    assertEquals(1, child.periodsCreated);
    // Once the timeline arrives, the pending 5 s start is clamped to 999_999 µs, 1 µs before the
    // one-second end.
    assertEquals(999_999, period.getPreparePositionOverrideUs());
  }

  @Test
  public void pendingPeriodReleasedBeforeTheTimelineGetsNoChildPeriod() {
    HeldSource child = new HeldSource();
    MaskingSource source = new MaskingSource(child, true);
    source.prepareSource((s, timeline) -> {}, null, PlayerId.UNSET);
    // When the pending period is released before the timeline arrives, the child never creates
    // one.
    source.releasePeriod(createPendingPeriod(source));

    child.handOn();
    assertEquals(0, child.periodsCreated);
  }
}
