// Stand-in for LibVLC's LibVLC (its native core cannot run on a JVM): only what the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The library instance: keeps the options it was created with. */
public class LibVLC {
  final List<String> options;

  public LibVLC(Context context, List<String> options) {
    this.options = new ArrayList<>(options);
  }
}
