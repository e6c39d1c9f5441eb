/*
 * Starts MainActivity under Robolectric and checks the screen onCreate builds. The bridge must be
 * registered under the page's interface name. The bundled page must load with JavaScript on, and
 * the video box must start hidden.
 */
package app.galvirio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startShowsTheBundledPageWithTheBridgeOverAHiddenVideoBox() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView webView = shadowOf(activity.getWebView());

    assertSame(activity.getBridge(), webView.getJavascriptInterface("GalvirioNative"));
    assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
    assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
    assertEquals(View.GONE, activity.getVideoBox().getVisibility());
    ViewGroup root = (ViewGroup) activity.getWebView().getParent();
    // Child order is drawing order: index 0 is the video box below and index 1 the WebView above
    // it.
    assertEquals(0, root.indexOfChild(activity.getVideoBox()));
    assertEquals(1, root.indexOfChild(activity.getWebView()));
  }
}
