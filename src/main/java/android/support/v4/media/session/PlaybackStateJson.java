/*
 * Packs one engine's playback snapshot into a flat JSON object with the keys state, position,
 * duration, live and engine, storing each value exactly as passed.
 */
package android.support.v4.media.session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the playback state JSON that every engine reports to the page.
 */
public final class PlaybackStateJson {
  private PlaybackStateJson() {}

  public static JSONObject build(String state, long positionMs, long durationMs, boolean live, String engine)
      throws JSONException {
    return new JSONObject()
        .put("state", state)
        .put("position", positionMs)
        .put("duration", durationMs)
        .put("live", live)
        .put("engine", engine);
  }
}
