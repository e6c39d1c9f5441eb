/*
 * Runs one of five UI actions on a PlayerBridge, picked by actionId: pause, stop and hide, resume,
 * finish the activity's task, or stretch the video box. A player call is skipped when the bridge
 * has no current engine.
 */
package app.galvirio.webbridge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ActionRunnable implements Runnable {

    public final PlayerBridge owner;
    public final int actionId;

    public ActionRunnable(final PlayerBridge owner, int actionId) {
      this.actionId = actionId;
      this.owner = owner;
    }

    @Override
    public void run() {
      // Ids 0 to 3 pick fixed actions; any other id, negative ones included, falls to default and
      // makes videoBox MATCH_PARENT in both directions.
      switch (actionId) {
        case 0: {
          VideoPlayer player = this.owner.currentEngine;
          if (player != null) {
            player.pause();
          }
          break;
        }
        case 1: {
          VideoPlayer player = owner.currentEngine;
          if (player != null) {
            player.stop();
          }
          // Clearing currentUrl makes any LoadTask still queued for the old URL skip its load,
          // since LoadTask compares against this field.
          owner.currentUrl = null;
          owner.videoBox.setVisibility(View.GONE);
          break;
        }
        case 2: {
          VideoPlayer player = this.owner.currentEngine;
          if (player != null) {
            player.play();
          }
          break;
        }
        case 3:
          this.owner.activity.finishAffinity();
          break;
       default:
         this.owner.videoBox.setLayoutParams(new FrameLayout.LayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.MATCH_PARENT
         ));
       }
    }
  }
