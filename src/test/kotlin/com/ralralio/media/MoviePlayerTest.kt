/*
 * Builds players through UriChecks, which chooses the view type from the link's file extension,
 * regardless of case, and gives null for a link with no media player. The video test drives a
 * MoviePlayer through play and pause, then raises an error. ShadowMediaPlayer's ASSERT behaviour
 * is switched on at that point, so the update after the error must leave the player in valid
 * states. Each update only takes effect once the main looper is idled.
 */
package com.ralralio.media

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.widget.ViewSwitcher
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import playback.UriChecks

@RunWith(RobolectricTestRunner::class)
class MoviePlayerTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * A media view for the given path, in a MainScope, as b1 of user.
   */
  private fun player(path: String) =
    UriChecks.createMediaView(activity, MainScope(), "b1", "user", UriHotspot(Uri.parse(path)))

  @Test
  fun videoLinkPlaysAndPauses() {
    val uri = Uri.parse("file:///sdcard/clip.mp4")
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo(5000, 0))
    // The player is asked to start at 1500 ms, which getCurrentPosition reports once playing.
    val movie = UriChecks.createActivityPlayer(activity, MainScope(), UriHotspot(uri), "b1", "user", true, 1500) as MoviePlayer
    movie.update()
    shadowOf(activity.mainLooper).idle()
    assertEquals(MoviePlayer.PLAYING, movie.state)
    assertEquals(5000L, movie.duration)
    assertEquals(1500, movie.getCurrentPosition())
    // release leaves the movie PAUSED rather than stopped, so update can play it again.
    movie.release()
    assertEquals(MoviePlayer.PAUSED, movie.state)
    // after an error while playing, play is on offer again and plays the movie
    movie.update()
    // ASSERT makes any call in an invalid state throw, so the replay after the error must not
    // touch the player in a bad state.
    shadowOf(movie.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
    shadowOf(movie.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    // Child 0 of the switcher is the one shown after the error, the control that offers play
    // again.
    assertEquals(0, movie.findViewById<ViewSwitcher>(R.id.switcher_playback).displayedChild)
    movie.update()
    shadowOf(activity.mainLooper).idle()
    assertEquals(MoviePlayer.PLAYING, movie.state)
  }

  @Test
  fun playerIsChosenByExtension() {
    // The upper-case .MOV extension still chooses the movie player.
    assertTrue(player("file:///sdcard/CLIP.MOV") is MoviePlayer)
    assertTrue(player("file:///sdcard/song.mp3") is AudioPlayer)
    assertTrue(player("file:///sdcard/notes.html") is GenericPlayer)
    // A mailto link gets no media view at all.
    assertNull(UriChecks.createMediaView(activity, MainScope(), "b1", "user", UriHotspot(Uri.parse("mailto:"))))
  }
}
