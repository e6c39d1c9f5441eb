// Stand-in for LibVLC's LibVLC (its native core cannot run on a JVM): only what the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/** The library instance; with nothing to decode, its options change nothing here. */
public class LibVLC {
  public LibVLC(Context context, List<String> options) {}

  /**
   * Frees nothing here, unlike LibVLC, which releases its native instance.
   */
  public void release() {}
}
