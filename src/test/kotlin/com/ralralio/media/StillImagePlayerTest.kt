package com.ralralio.media

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import app.viewer.PageSurfaceView
import com.ralralio.nbkdoc.TestBook
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.UriChecks

/** Pictures and PDF pages embedded in a page, from the factory the page calls. */
@RunWith(RobolectricTestRunner::class)
class StillImagePlayerTest {
  private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
  private val dir: File = Files.createTempDirectory("media").toFile()

  private fun play(file: File): MediaHotspotView {
    val player = UriChecks.createMediaView(activity, MainScope(), "b1", "user", UriHotspot(Uri.fromFile(file)))!!
    player.update()
    repeat(50) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return player
  }

  @Test
  fun pictureIsShown() {
    val file = File(dir, "photo.png")
    file.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val player = play(file) as PicturePlayer
    val image = (0 until player.childCount).map { player.getChildAt(it) }.filterIsInstance<ImageView>().first { it.drawable != null }
    assertEquals(30, (image.drawable as BitmapDrawable).bitmap.width)
  }

  @Test
  fun pdfShowsItsFirstPage() {
    val player = play(TestBook.make(File(dir, "doc.pdf"))) as PDFPlayer
    assertTrue((0 until player.childCount).any { player.getChildAt(it) is PageSurfaceView })
  }
}
