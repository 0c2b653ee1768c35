/*
 * Builds a Robolectric activity, writes a PNG and a PDF into a temporary folder, and asks
 * UriChecks.createMediaView for a view on each file's Uri. Each test checks which player class
 * comes back and then polls with until for the child view that shows the content.
 */
package com.ralralio.media

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import app.viewer.PageSurfaceView
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.nbkdoc.TestBook
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import playback.UriChecks

/** Pictures and PDF pages embedded in a page, from the factory the page calls. */
@RunWith(RobolectricTestRunner::class)
class StillImagePlayerTest {
  private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
  private val dir: File = Files.createTempDirectory("media").toFile()

  /**
   * The !! fails the test at once if the factory gives no view, and update() is called on the
   * result before any test polls its children.
   */
  private fun play(file: File) =
    UriChecks.createMediaView(activity, MainScope(), "b1", "user", UriHotspot(Uri.fromFile(file)))!!.apply { update() }

  private fun MediaHotspotView.children() = (0 until childCount).map { getChildAt(it) }

  @Test
  fun pictureIsShown() {
    val file = File(dir, "photo.png")
    file.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val player = play(file) as PicturePlayer
    until("the picture shows") { player.children().any { it is ImageView && it.drawable is BitmapDrawable } }
    val image = player.children().filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
    // The PNG was written 30 pixels wide, so a width of 30 means the decoded bitmap kept the
    // file's size.
    assertEquals(30, (image.drawable as BitmapDrawable).bitmap.width)
  }

  @Test
  fun pdfShowsItsFirstPage() {
    val player = play(TestBook.make(File(dir, "doc.pdf"))) as PDFPlayer
    until("the page shows") { player.children().any { it is PageSurfaceView } }
  }
}
