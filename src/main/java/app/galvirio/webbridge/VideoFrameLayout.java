/*
 * FrameLayout subclass adding only a constructor that takes a Context.
 */
package app.galvirio.webbridge;

import android.content.Context;
import android.widget.FrameLayout;

public final class VideoFrameLayout extends FrameLayout {
    public VideoFrameLayout(Context context) {
      super(context);
    }

  }
