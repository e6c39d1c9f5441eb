// Stand-in for LibVLC's VLCVideoLayout (its native core cannot run on a JVM): the frame that
// LibVLC draws video into.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Empty FrameLayout here; LibVLC's adds video surfaces.
 */
public class VLCVideoLayout extends FrameLayout {
  public VLCVideoLayout(Context context) {
    super(context);
  }
}
