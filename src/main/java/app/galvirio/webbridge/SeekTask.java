package app.galvirio.webbridge;

/**
 * Runnable que aplica um seek no motor atual, se houver.
 */
public final class SeekTask implements Runnable {
    public final long position;
    public final PlayerBridge owner;

    public SeekTask(PlayerBridge owner, long position) {
      this.owner = owner;
      this.position = position;
    }

    @Override public void run() {
      final VideoPlayer player = owner.currentEngine;
      // With no engine the seek is dropped, not queued.
      if (player != null) player.seekTo(position);
    }
  }
