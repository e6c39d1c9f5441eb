/*
 * Maps LibVLC player events onto a VlcPlayer's state string and pushes each change to the page
 * through the player's owner. Only kind 20 acts, with owner cast to VlcPlayer; any other kind
 * ignores every event.
 */
package events;

import app.galvirio.webbridge.VlcPlayer;

import org.videolan.libvlc.MediaPlayer;

/**
 * Turns LibVLC player events into the engine's state. kind 20 needs a VlcPlayer owner: it sets the
 * player's state and reports it through the player's bridge; an error goes to the bridge's
 * handleError instead.
 */
public final class EventDispatcher implements MediaPlayer.EventListener {

    public final int kind;
    public final Object owner;

    public EventDispatcher(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
      if (kind != 20) return;
      VlcPlayer player = (VlcPlayer) owner;
      // Event types not listed leave the state alone and send nothing.
      switch (event.type) {
        case MediaPlayer.Event.Playing: player.state = "playing"; break;
        case MediaPlayer.Event.Paused: player.state = "paused"; break;
        case MediaPlayer.Event.Stopped: player.state = "idle"; break;
        case MediaPlayer.Event.EndReached: player.state = "ended"; break;
        // An error sets idle and returns before sendState, so the page gets the error but no state
        // report.
        case MediaPlayer.Event.EncounteredError:
          player.state = "idle";
          player.owner.handleError("VLC_ENCOUNTERED_ERROR", "O VLC não conseguiu reproduzir a mídia");
          return;
        default: return;
      }
      player.owner.sendState();
    }
  }
