package app.galvirio.webbridge;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contrato comum a todos os motores de reprodução.
 */
public interface VideoPlayer {

  /** Identificador do motor (ex.: "vlc"). */
  String getName();

  /** View nativa de vídeo. */
  View getView();

  /** Carrega e inicia a mídia a partir de startPositionMs. */
  void load(String url, long startPositionMs, String userAgent);

  /**
   * Resumes playback of the loaded media.
   */
  void play();

  void pause();

  /** Para a reprodução. */
  void stop();

  /** true quando há mídia em reprodução ou em buffering. */
  boolean isActive();

  /**
   * Position in milliseconds; VlcPlayer clamps negative values to 0.
   */
  void seekTo(long positionMs);

  /**
   * Snapshot of the engine's playback state as JSON.
   */
  JSONObject state() throws JSONException;

  /**
   * Troca a faixa de áudio/legenda.
   * @param type "audio" ou "text" (legenda)
   * @param index índice na lista reportada por getTrackInfo(); -1 desliga legendas
   */
  void selectTrack(String type, int index);

  /**
   * Lista de faixas: {@code {audio: [{index, label, language, selected}, ...],
   * text: [...]}}.
   */
  JSONObject getTrackInfo() throws JSONException;
}
