// Stand-in for LibVLC's Media (its native core cannot run on a JVM): only what the app calls.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** A media and the options added to it; nothing is fetched or decoded. */
public class Media {
  final List<String> options = new ArrayList<>();

  /**
   * Ignores both arguments here; LibVLC's Media builds a native media for the URI.
   */
  public Media(LibVLC libVlc, Uri uri) {}

  public void setHWDecoderEnabled(boolean enabled, boolean force) {}

  public void addOption(String option) {
    options.add(option);
  }

  /** Drops the caller's reference; a player given this media keeps its own. */
  public void release() {}

  /** Where ":start-time=S" starts the media, in milliseconds; 0 without that option. */
  long startTimeMs() {
    long startMs = 0L;
    for (String option : options) {
      if (option.startsWith(":start-time=")) {
        startMs = Math.round(Double.parseDouble(option.substring(12)) * 1000.0);
      }
    }
    return startMs;
  }
}
