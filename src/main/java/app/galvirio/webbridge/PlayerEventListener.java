/*
 * Turns player events into bridge calls: playback-state and is-playing changes push state with
 * sendState, an error becomes handleError with a readable code name and a non-null message, and a
 * track change sends a "tracks" event holding the bridge's tracks JSON parsed into a JSONObject.
 * The static helpers supply the code names and the unchecked rethrow the track callback needs.
 */
package app.galvirio.webbridge;

import holder.Holder;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards player callbacks to the PlayerBridge held in bridgeHolder. Only state, error and track
 * changes are forwarded; every other callback is ignored. The holder must contain a PlayerBridge
 * whenever a forwarded callback fires, or the cast fails.
 */
public final class PlayerEventListener implements Player.Listener {
    /**
     * Read on every forwarded callback rather than cached, so the bridge it holds may be set or
     * replaced after this listener is registered.
     */
    public final Holder bridgeHolder;

    public PlayerEventListener(Holder bridgeHolder) {
      this.bridgeHolder = bridgeHolder;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
      ((PlayerBridge) bridgeHolder.value).sendState();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      ((PlayerBridge) bridgeHolder.value).sendState();
    }

    /**
     * The code goes through errorCodeName, so code 2001 reaches handleError as
     * "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; a null message is sent as an empty string.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
      ((PlayerBridge) bridgeHolder.value).handleError(errorCodeName(error.errorCode), error.getMessage() == null ? "" : error.getMessage());
    }

    /**
     * new JSONObject(String) throws the checked JSONException, which this callback's signature
     * cannot declare, so any throwable is rethrown through sneakyThrow; the "throw" keyword only
     * satisfies the compiler, since sneakyThrow never returns.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
      try {
        PlayerBridge bridge = (PlayerBridge) bridgeHolder.value;
        bridge.sendEvent("tracks", new JSONObject(bridge.tracksJson()));
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {}

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {}

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {}

    /**
     * Left empty, so a cleared error (reported here as null) sends nothing; errors reach the
     * bridge only through onPlayerError.
     */
    @Override
    public void onPlayerErrorChanged(PlaybackException error) {}

    @Override
    public void onCues(CueGroup cueGroup) {}

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {}

    @Override
    public void onMetadata(Metadata metadata) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {}

    @Override
    public void onRenderedFirstFrame() {}

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    /**
     * Overload taking a raw List of cues, separate from the CueGroup one above; it also does
     * nothing.
     */
    @Override
    public void onCues(List cues) {}

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {}

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean enabled) {}

    /**
     * Maps a numeric PlaybackException code to the text of its constant name for the message sent
     * on. Codes fall in ranges: negatives for session results, 1000s general, 2000s IO, 3000s
     * parsing, 4000s decoding, 5000s audio track, 6000s DRM, 7000s video frame processing.
     */
    private static String errorCodeName(int code) {
      switch (code) {
        case -100:
          return "ERROR_CODE_DISCONNECTED";
        case -6:
          return "ERROR_CODE_NOT_SUPPORTED";
        case -4:
          return "ERROR_CODE_PERMISSION_DENIED";
        case -3:
          return "ERROR_CODE_BAD_VALUE";
        case -2:
          return "ERROR_CODE_INVALID_STATE";
        case 7000:
          return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
        case 7001:
          return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
        case -110:
          return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
        case -109:
          return "ERROR_CODE_END_OF_PLAYLIST";
        case -108:
          return "ERROR_CODE_SETUP_REQUIRED";
        case -107:
          return "ERROR_CODE_SKIP_LIMIT_REACHED";
        case -106:
          return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
        case -105:
          return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
        case -104:
          return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
        case -103:
          return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
        case -102:
          return "ERROR_CODE_AUTHENTICATION_EXPIRED";
        case 1000:
          return "ERROR_CODE_UNSPECIFIED";
        case 1001:
          return "ERROR_CODE_REMOTE_ERROR";
        case 1002:
          return "ERROR_CODE_BEHIND_LIVE_WINDOW";
        case 1003:
          return "ERROR_CODE_TIMEOUT";
        case 1004:
          return "ERROR_CODE_FAILED_RUNTIME_CHECK";
        case 2000:
          return "ERROR_CODE_IO_UNSPECIFIED";
        case 2001:
          return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
        case 2002:
          return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
        case 2003:
          return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
        case 2004:
          return "ERROR_CODE_IO_BAD_HTTP_STATUS";
        case 2005:
          return "ERROR_CODE_IO_FILE_NOT_FOUND";
        case 2006:
          return "ERROR_CODE_IO_NO_PERMISSION";
        case 2007:
          return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
        case 2008:
          return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
        case 3001:
          return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
        case 3002:
          return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
        case 3003:
          return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
        case 3004:
          return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
        case 4001:
          return "ERROR_CODE_DECODER_INIT_FAILED";
        case 4002:
          return "ERROR_CODE_DECODER_QUERY_FAILED";
        case 4003:
          return "ERROR_CODE_DECODING_FAILED";
        case 4004:
          return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
        case 4005:
          return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
        case 4006:
          return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
        case 5001:
          return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
        case 5002:
          return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
        case 5003:
          return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
        case 5004:
          return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
        case 6000:
          return "ERROR_CODE_DRM_UNSPECIFIED";
        case 6001:
          return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
        case 6002:
          return "ERROR_CODE_DRM_PROVISIONING_FAILED";
        case 6003:
          return "ERROR_CODE_DRM_CONTENT_ERROR";
        case 6004:
          return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
        case 6005:
          return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
        case 6006:
          return "ERROR_CODE_DRM_SYSTEM_ERROR";
        case 6007:
          return "ERROR_CODE_DRM_DEVICE_REVOKED";
        case 6008:
          return "ERROR_CODE_DRM_LICENSE_EXPIRED";
        // Unlisted codes land here: at or above 1,000,000 they count as custom, so 1,000,005 gives
        // "custom error code", while an unlisted value such as 3000 or -1 gives "invalid error
        // code".
        default:
          if (code >= 1_000_000) return "custom error code";
          return "invalid error code";
      }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to the type variable T is erased, so no check happens at run time and the
      // throwable propagates unchanged; the RuntimeException return type lets callers write throw
      // sneakyThrow(...) to end a branch.
      throw (T) thrown;
    }
  }
