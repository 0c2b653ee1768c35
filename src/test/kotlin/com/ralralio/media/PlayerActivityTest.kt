package com.ralralio.media

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A link opened in the player activity: web content loads in the generic player. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
  @Test
  fun webLinkLoadsInGenericPlayer() {
    val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
      .putExtra("bundleid", "b1")
      .putExtra("owner", "user")
      .putExtra("link", UriHotspot(Uri.parse("http://localhost/widget.html?w=300&h=200")))
    val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    val webView = activity.findViewById<WebView>(com.objectiflune.captureonthego.R.id.webview)
    assertEquals("http://localhost/widget.html?w=300&h=200", shadowOf(webView).lastLoadedUrl)
    var player: View = webView
    while (player !is GenericPlayer) player = player.parent as View
    // The window takes the link's size, given in dp by its w and h.
    assertEquals((300 * activity.resources.displayMetrics.density).toInt(), player.layoutParams.width)
  }
}
