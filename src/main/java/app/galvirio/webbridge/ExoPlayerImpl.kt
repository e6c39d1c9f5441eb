/*
 * Wraps one ExoPlayer that draws into its own SurfaceView and reports to the bridge through a
 * PlayerEventListener, which finds the bridge in a Holder. create must run before any other call,
 * since it sets the lateinit player and view. load then plays a progressive source from the given
 * position. state and getTrackInfo turn the player's status and track groups into JSON. stop
 * releases the player and takes its view out of whatever parent holds it.
 */
package app.galvirio.webbridge

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import android.support.v4.media.session.PlaybackStateJson

import app.galvirio.tv.MainActivity

import holder.Holder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor de reprodução baseado no ExoPlayer (media3). O bridge cria um novo a cada play.
 */
class ExoPlayerImpl(
  private val activity: MainActivity,
  private val bridge: PlayerBridge,
) : VideoPlayer {
  private lateinit var player: ExoPlayer
  private lateinit var surfaceView: SurfaceView

  fun create() {
    surfaceView = SurfaceView(activity)
    player = ExoPlayer.Builder(activity).build()
    player.setVideoSurfaceView(surfaceView)
    player.addListener(PlayerEventListener(Holder().also { it.value = bridge }))
  }

  override fun getName(): String = "exo"
  override fun getView(): View = surfaceView

  override fun load(url: String, startPositionMs: Long, userAgent: String) {
    // http(s) passa pelo data source HTTP, que envia o User-Agent do app.
    val http = DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true)
    // Cross-protocol redirects let an http URL move to https, or back, without failing the load.
    val source = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(activity, http))
      .createMediaSource(MediaItem.fromUri(url))
    // The start position in milliseconds is set with the source before prepare, so loading begins
    // there.
    player.setMediaSource(source, startPositionMs)
    player.playWhenReady = true
    player.prepare()
  }

  override fun play() = player.play()
  override fun pause() = player.pause()

  override fun stop() {
    player.stop()
    player.release()
    // Motor descartado: sua view sai da caixa de vídeo.
    (surfaceView.parent as? ViewGroup)?.removeView(surfaceView)
  }

  /**
   * Buffering counts as active even while nothing plays, so a stalled stream still reads as in
   * use.
   */
  override fun isActive(): Boolean = player.isPlaying || player.playbackState == Player.STATE_BUFFERING

  override fun seekTo(positionMs: Long) = player.seekTo(positionMs)

  override fun state(): JSONObject {
    val state = when (player.playbackState) {
      Player.STATE_BUFFERING -> "buffering"
      // READY splits on playWhenReady: ready and wanting to play reads playing, otherwise paused.
      Player.STATE_READY -> if (player.playWhenReady) "playing" else "paused"
      Player.STATE_ENDED -> "ended"
      else -> "idle"
    }
    // Duração desconhecida (C.TIME_UNSET) vai como -1 e live.
    val durationMs = player.duration
    // A negative position is sent as 0. A zero duration also counts as unknown: 0 gives duration
    // -1 and live true, while 250 gives 250 and live false.
    return PlaybackStateJson.build(state, maxOf(0L, player.currentPosition), if (durationMs > 0L) durationMs else -1L,
      durationMs <= 0L, "exo")
  }

  /** Grupos de faixas do tipo; o índice na lista é o que selectTrack recebe. */
  private fun groups(trackType: Int): List<Tracks.Group> =
    player.currentTracks.groups.filter { it.type == trackType }

  override fun selectTrack(type: String, index: Int) {
    // Qualquer tipo diferente de "audio" escolhe a legenda; índice negativo desliga legendas.
    val trackType = if (type == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    val params = player.trackSelectionParameters.buildUpon()
    // Only text can be switched off; a negative audio index goes to the lookup below and finds no
    // group.
    if (index < 0 && trackType == C.TRACK_TYPE_TEXT) {
      params.setTrackTypeDisabled(trackType, true)
    } else {
      // An index past the end of the list, or a negative one, returns early and leaves the
      // selection unchanged.
      val group = groups(trackType).getOrNull(index) ?: return
      params.setTrackTypeDisabled(trackType, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
    }
    player.trackSelectionParameters = params.build()
  }

  private fun trackJson(trackType: Int): JSONArray {
    val array = JSONArray()
    groups(trackType).forEachIndexed { i, group ->
      val format = group.getTrackFormat(0)
      array.put(JSONObject().put("index", i)
        .put("label", format.label ?: "Faixa $i")
        .put("language", format.language ?: "")
        .put("selected", group.isSelected))
    }
    return array
  }

  override fun getTrackInfo(): JSONObject =
    JSONObject().put("audio", trackJson(C.TRACK_TYPE_AUDIO)).put("text", trackJson(C.TRACK_TYPE_TEXT))
}
