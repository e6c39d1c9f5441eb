/*
 * Loads url into player at startPosition with the bridge's user agent, then pushes state, but only
 * if the bridge still uses this player and its current URL still equals url (both null also
 * match).
 */
package app.galvirio.webbridge;

import java.util.Objects;

public final class LoadTask implements Runnable {
    public final PlayerBridge owner;
    public final VideoPlayer player;
    public final String url;
    public final long startPosition;

    public LoadTask(
        PlayerBridge owner,
        VideoPlayer player,
        String url,
        long startPosition
    ) {
      this.owner = owner;
    this.player = player;
    this.url = url;
    this.startPosition = startPosition;
  }

    @Override public void run() {
      if (owner.currentEngine == player && Objects.equals(owner.currentUrl, url)) {
        player.load(url, startPosition, owner.userAgent);
        owner.sendState();
      }
    }
  }
