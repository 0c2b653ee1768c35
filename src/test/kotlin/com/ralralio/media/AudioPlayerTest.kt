/*
 * Plays audio through Robolectric's ShadowMediaPlayer, once in PlayerActivity and once in a
 * PlayerPopup. The shadow only handles a source after addMediaInfo has given it a duration, so
 * each test registers its file first. Time advances only when the main looper is idled, so each
 * check of position, progress or the time label comes after an idle. player.state is read as 3
 * after loading and playing, 2 after pause and 0 after stop or dismissal.
 */
package com.ralralio.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Audio links, in the player activity and in a popup: they load, play, show the time left, pause, seek and stop. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
  @Test
  fun audioLinkPlaysPausesSeeksAndStops() {
    val app = RuntimeEnvironment.getApplication()
    val uri = Uri.parse("file:///sdcard/song.mp3")
    // Registers a 10000 ms duration for the file's data source, without which the shadow player
    // could not prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(10000, 0))
    val intent = Intent(app, PlayerActivity::class.java)
      .putExtra("bundleid", "b1").putExtra("owner", "user").putExtra("link", UriHotspot(uri))
    val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    val seekBar = activity.findViewById<SeekBar>(R.id.seekbar)
    val time = activity.findViewById<TextView>(R.id.text_time)
    // The AudioPlayer is found by walking up from its seek bar.
    val player = findPlayer(seekBar)
    shadowOf(activity.mainLooper).idle()
    assertEquals(3, player.state)
    assertEquals(10000, seekBar.max)
    // While playing, the bar and the time left follow the position.
    repeat(10) { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(200)) }
    assertTrue(seekBar.progress >= 2000)
    assertEquals("00:07", time.text.toString())
    activity.findViewById<View>(R.id.button_pause).performClick()
    assertEquals(2, player.state)
    // Setting the progress from code acts as a seek; once idle, 10000 − 6000 leaves 4000 ms, shown
    // as 00:04.
    seekBar.progress = 6000
    shadowOf(activity.mainLooper).idle()
    assertEquals(6000, player.mediaPlayer.currentPosition)
    assertEquals("00:04", time.text.toString())
    activity.findViewById<View>(R.id.button_stop).performClick()
    assertEquals(0, player.state)
    // Stop also finishes the activity.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun audioPopupPlaysUntilDismissed() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val uri = Uri.parse("file:///sdcard/jingle.ogg")
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo(3000, 0))
    // An .html link is not audio, so no popup is made and create returns null.
    assertNull(PlayerPopup.create(activity, MainScope(), "b1", "user", UriHotspot(Uri.parse("file:///sdcard/notes.html"))))
    val popup = PlayerPopup.create(activity, MainScope(), "b1", "user", UriHotspot(uri))!!
    popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
    shadowOf(activity.mainLooper).idle()
    val player = popup.contentView as AudioPlayer
    assertEquals(3, player.state)
    // The player asks for a bar of 300 by 44 dp.
    assertEquals((44 * activity.resources.displayMetrics.density).toInt(), player.layoutParams.height)
    popup.dismiss()
    assertEquals(0, player.state)
  }

  /**
   * Climbs the parent chain to the enclosing AudioPlayer; a parent that is not a View fails the
   * cast.
   */
  private fun findPlayer(view: View): AudioPlayer {
    var v = view
    while (v !is AudioPlayer) v = v.parent as View
    return v
  }
}
