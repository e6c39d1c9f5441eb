/*
 * Connects a WebView page to native video playback. JavaScript calls the @JavascriptInterface
 * methods, which post their work onto the main-thread handler. Playback goes from startPlayback
 * through switchEngine, which makes one engine current and shows only that engine's view. Results
 * and events reach the page through evaluateJavascript. The engine mode is stored in preferences,
 * and the currentEngine, currentUrl and fellBackToVlc fields tie a playback request to its one
 * automatic fallback in handleError.
 */
package app.galvirio.webbridge

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout

import app.galvirio.tv.MainActivity

import androidx.media3.common.Player

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte entre a WebView (interface HTML) e os motores de vídeo nativos.
 * JS -> nativo: métodos @JavascriptInterface. Nativo -> JS: evaluateJavascript.
 *
 * Se o ExoPlayer falhar no modo "auto", fazemos fallback automático para o VLC.
 */
class PlayerBridge(
  @JvmField val activity: MainActivity,
  @JvmField val webView: WebView,
  @JvmField val videoBox: VideoFrameLayout,
) {
  var listener: Player.Listener? = null

  private var vlcEngine: VlcPlayer? = null
  @JvmField var currentEngine: VideoPlayer? = null
  @JvmField var currentUrl: String? = null
  /**
   * Set once a fallback has happened for currentUrl and cleared by startPlayback, so each playback
   * request falls back to VLC at most once.
   */
  private var fellBackToVlc = false
  private var released = false

  /**
   * Bound to the main looper: every view, engine and WebView call is posted here, because
   * JavascriptInterface methods run off the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val prefs = activity.getSharedPreferences("galvirio", Context.MODE_PRIVATE)
  @JvmField val userAgent = "GalviRio/1.4.1 (Android)"

  /** Cliente HTTP nativo usado por httpGet. */
  private val httpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .followRedirects(true)
    // envia o User-Agent do app em todas as requisições
    .addInterceptor { chain ->
      chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
    }
    .build()

  /**
   * Inputs are fractions of the parent's size. For example, with a 1920x1080 parent and x=0.5,
   * y=0, w=0.5, h=1, the box is 960x1080 at left margin 960.
   */
  private fun applyRect(x: Double, y: Double, w: Double, h: Double) {
    val parent = videoBox.parent as ViewGroup
    val pw = parent.width
    val ph = parent.height
    val lp = FrameLayout.LayoutParams((pw * w).toInt(), (ph * h).toInt())
    lp.leftMargin = (pw * x).toInt()
    lp.topMargin = (ph * y).toInt()
    videoBox.layoutParams = lp
  }

  /**
   * JSONObject.quote turns id and body into JS string literals. Status 0 means the request failed
   * before any HTTP response arrived.
   */
  private fun sendCallback(status: Int, id: String, body: String) {
    val js = "window.GalvirioNativeCallback&&window.GalvirioNativeCallback(${JSONObject.quote(id)},$status,${JSONObject.quote(body)})"
    handler.post { webView.evaluateJavascript(js, null) }
  }

  // ---- bridge JS -> nativo ----

  @JavascriptInterface fun getDeviceJson(): String {
    val androidId = Settings.Secure.getString(
      activity.contentResolver, Settings.Secure.ANDROID_ID
    ) ?: "galvirio"
    // The ID stays stable per device because it is hashed, and the first six digest bytes become
    // the MAC.
    val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray())
    // MAC estável e "local" (bit localmente administrado).
    digest[0] = ((digest[0].toInt() and 0xFC) or 0x02).toByte()
    val mac = (0..5).joinToString(":") { "%02x".format(digest[it]) }
    return JSONObject()
      .put("mac", mac)
      .put("model", "android")
      .put("os_version", "Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL})")
      .put("app_version", "1.4.1")
      .put("engines", JSONArray(listOf("exo", "vlc")))
      .toString()
  }

  /**
   * GET HTTP pelo cliente nativo. A resposta volta via
   * GalvirioNativeCallback(id, status, body).
   */
  @JavascriptInterface fun httpGet(id: String, url: String, headersJson: String?) {
    // An invalid URL or malformed headers JSON is reported through the callback with status 0, and
    // no request is made.
    val req = try {
      Request.Builder().url(url).let { b ->
        if (!headersJson.isNullOrBlank()) {
          val h = JSONObject(headersJson)
          val keys = h.keys()
          // header() replaces any earlier value for the same name. The client interceptor sets
          // User-Agent last, so it wins over a caller-supplied one.
          while (keys.hasNext()) { val k = keys.next(); b.header(k, h.getString(k)) }
        }
        b.build()
      }
    } catch (e: Exception) {
      sendCallback(0, id, e.message ?: "URL inválida"); return
    }
    httpClient.newCall(req).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        sendCallback(0, id, e.message ?: "Falha de rede")
      }
      override fun onResponse(call: Call, response: Response) {
        // This runs on an OkHttp thread. sendCallback posts the result back to the main thread
        // before it touches the WebView.
        val text = response.body?.string() ?: ""
        sendCallback(response.code, id, text)
      }
    })
  }

  @JavascriptInterface fun play(url: String, opts: String?) {
    // The options are parsed on the calling thread, before posting. Only the parsed object reaches
    // startPlayback.
    val o = if (opts.isNullOrBlank()) JSONObject() else JSONObject(opts)
    handler.post { startPlayback(url, o) }
  }
  @JavascriptInterface fun pause() { handler.post { currentEngine?.pause() } }
  @JavascriptInterface fun resume() { handler.post(ActionRunnable(this, 2)) }
  @JavascriptInterface fun stop() { handler.post(ActionRunnable(this, 1)) }
  @JavascriptInterface fun seekTo(ms: Long) { handler.post { currentEngine?.seekTo(ms) } }
  @JavascriptInterface fun selectTrack(type: String, index: Int) {
    handler.post { currentEngine?.selectTrack(type, index) }
  }
  @JavascriptInterface fun setRect(x: Double, y: Double, w: Double, h: Double) {
    handler.post { applyRect(x, y, w, h) }
  }
  @JavascriptInterface fun fullscreen() { handler.post { activity.enterFullscreen() } }
  @JavascriptInterface fun exit() { handler.post { activity.finish() } }

  @JavascriptInterface fun getEngine(): String = prefs.getString("engine", "auto") ?: "auto"
  @JavascriptInterface fun setEngine(mode: String) {
    // Any value outside the three known modes is ignored and leaves the stored mode unchanged.
    if (mode in listOf("auto", "exo", "vlc")) {
      prefs.edit().putString("engine", mode).apply()
    }
  }

  @JavascriptInterface fun getStateJson(): String = runOnMainSync { stateJson() }
  @JavascriptInterface fun getTracksJson(): String = runOnMainSync { tracksJson() }

  /**
   * Lets the bridge thread read engine state, which lives on the main thread. On the main thread
   * the block runs directly.
   */
  private fun runOnMainSync(block: () -> String): String {
    if (Looper.myLooper() == Looper.getMainLooper()) return block()
    var result = "{}"
    val lock = Object()
    var done = false
    handler.post { result = block(); synchronized(lock) { done = true; lock.notifyAll() } }
    // Waits at most 500 ms. If the main thread has not run the block by then, the caller gets
    // "{}".
    synchronized(lock) { if (!done) lock.wait(500) }
    return result
  }

  // ---- orquestração ----

  private fun startPlayback(url: String, opts: JSONObject) {
    activity.enterFullscreen()
    currentUrl = url
    fellBackToVlc = false
    // Both "auto" and "exo" start with ExoPlayer. Only "vlc" goes straight to VLC.
    val mode = prefs.getString("engine", "auto") ?: "auto"
    val startPos = opts.optLong("position", 0L)
    if (mode == "vlc") {
      switchEngine(vlc(), url, startPos)
    } else {
      switchEngine(exo(), url, startPos)
    }
  }

  /**
   * A new ExoPlayer instance is built and created on every call.
   */
  private fun exo(): VideoPlayer = ExoPlayerImpl(activity, this).also { it.create() }
  /**
   * The VLC player is built once, then reused until release.
   */
  private fun vlc(): VlcPlayer = (vlcEngine ?: VlcPlayer(activity, this).also { vlcEngine = it })

  private fun switchEngine(engine: VideoPlayer, url: String, startPos: Long) {
    // The old engine is stopped unless it is the same instance, so replaying on VLC reuses the
    // running player without stopping it.
    currentEngine?.let { if (it !== engine) it.stop() }
    currentEngine = engine
    // mostra só a view do motor ativo
    val v = engine.view
    for (i in 0 until videoBox.childCount) {
      videoBox.getChildAt(i).visibility = if (videoBox.getChildAt(i) === v) View.VISIBLE else View.GONE
    }
    // An engine view is added to the box only the first time. After that, it is only shown or
    // hidden.
    if (v.parent == null) videoBox.addView(v, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    v.visibility = View.VISIBLE
    videoBox.visibility = View.VISIBLE
    // carrega a mídia pela fila da view do motor
    engine.view.post(LoadTask(this, engine, url, startPos))
  }

  /** A tela foi destruída: para o motor atual e libera o VLC. */
  fun release() {
    currentEngine?.stop()
    currentEngine = null
    // Only VLC is released here, because it is the single cached instance. The current engine is
    // only stopped.
    vlcEngine?.release()
    vlcEngine = null
  }

  /**
   * Without an engine this reports {"state":"idle"}.
   */
  fun stateJson(): String =
    (currentEngine?.state() ?: JSONObject().put("state", "idle")).toString()

  /**
   * Without an engine this reports empty "audio" and "text" arrays.
   */
  fun tracksJson(): String =
    (currentEngine?.getTrackInfo() ?: JSONObject().put("audio", JSONArray()).put("text", JSONArray())).toString()

  // ---- eventos nativo -> JS ----

  fun sendEvent(name: String, payload: JSONObject) {
    // The payload goes in as a raw JSON literal, so the page receives an object, not a string.
    val js = "window.GalvirioNativeEvent&&window.GalvirioNativeEvent(${JSONObject.quote(name)},$payload)"
    handler.post { webView.evaluateJavascript(js, null) }
  }

  fun sendState() {
    sendEvent("state", JSONObject(stateJson()))
  }

  fun handleError(code: String, message: String) {
    val url = currentUrl
    val mode = prefs.getString("engine", "auto") ?: "auto"
    // Fallback automático ExoPlayer -> VLC já aqui, antes da interface reagir.
    if (mode == "auto" && currentEngine?.name == "exo" && !fellBackToVlc && url != null) {
      fellBackToVlc = true
      Log.w("GalviRio", "ExoPlayer falhou ($code), tentando VLC")
      // The position is read before stop(), so VLC resumes where ExoPlayer failed.
      val pos = currentEngine?.state()?.optLong("position", 0L) ?: 0L
      currentEngine?.stop()
      switchEngine(vlc(), url, pos)
      // The page is told about the engine switch, not the error, so the failure is handled before
      // the interface reacts.
      sendEvent("engine", JSONObject().put("engine", "vlc").put("reason", code))
      return
    }
    // Reached when no fallback applies: the mode is not auto, the engine is already VLC, a
    // fallback has already happened, or there is no URL.
    sendEvent("error", JSONObject().put("code", code).put("message", message)
      .put("engine", currentEngine?.name ?: ""))
  }
}
