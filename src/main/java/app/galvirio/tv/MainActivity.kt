/*
 * Builds the single screen in code: a full-size frame holds the hidden video box, with a
 * transparent WebView above it whose page reaches the bridge through a JavaScript interface. The
 * bridge is created only after both views exist. It is released when the activity is destroyed.
 * Fullscreen is entered before the bundled page starts loading.
 */
package app.galvirio.tv

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.FrameLayout

import app.galvirio.webbridge.PlayerBridge
import app.galvirio.webbridge.VideoFrameLayout

import ui.BaseActivity

/**
 * Tela única: o vídeo nativo (VideoFrameLayout, oculto até o play) sob a WebView transparente
 * da interface HTML, que fala com os motores pelo PlayerBridge ("GalvirioNative").
 */
class MainActivity : BaseActivity() {
  lateinit var webView: WebView
  lateinit var videoBox: VideoFrameLayout
  lateinit var bridge: PlayerBridge

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root = FrameLayout(this)
    val fill = ViewGroup.LayoutParams.MATCH_PARENT
    videoBox = VideoFrameLayout(this)
    // VlcPlayerTest expects the box to be VISIBLE once playing and GONE again after stop.
    videoBox.visibility = View.GONE
    // Added first, so it is drawn below the WebView that is added later.
    root.addView(videoBox, FrameLayout.LayoutParams(fill, fill))
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    // Transparent so the video box beneath can show through the page.
    webView.setBackgroundColor(Color.TRANSPARENT)
    bridge = PlayerBridge(this, webView, videoBox)
    webView.addJavascriptInterface(bridge, "GalvirioNative")
    root.addView(webView, FrameLayout.LayoutParams(fill, fill))
    setContentView(root)
    enterFullscreen()
    webView.loadUrl("file:///android_asset/index.html")
  }

  override fun onDestroy() {
    bridge.release()
    super.onDestroy()
  }

  /** Esconde as barras do sistema. */
  fun enterFullscreen() {
    // API 30 and up use the insets controller, which may be null and is then skipped; older
    // versions set the deprecated flags.
    if (Build.VERSION.SDK_INT >= 30) {
      window.insetsController?.let {
        it.hide(WindowInsets.Type.systemBars())
        it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  }
}
