/*
 * Paints a synthetic photo, a white quadrilateral on dark grey, saves it as PNG and runs
 * DeskewFragment.deskew on it inside a FragmentActivity. start launches the suspending call and
 * returns the fragment once its dialog shows, so the test can press the dialog's buttons while the
 * call is still waiting. The first positive press only straightens the page in the view. A second
 * press with the threshold filter chosen ends the call with the result bitmap and writes dest.
 * Cancelling ends it with null.
 */
package com.ralralio.imageproc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.objectiflune.captureonthego.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scan deskew: a skewed light page on a dark photo comes out straight and filled. */
@RunWith(RobolectricTestRunner::class)
class DeskewFragmentTest {
  @get:Rule val temp = TemporaryFolder()

  /**
   * Corners of the skewed page in a 40 by 32 photo, as x,y pairs: (6,4), (34,8), (32,27), (4,23).
   */
  private val quad = floatArrayOf(6f, 4f, 34f, 8f, 32f, 27f, 4f, 23f)

  /**
   * Even-odd crossing test: for each edge from vertex j to vertex i that spans y, the flag flips
   * when x lies left of where the edge crosses y. j starts at 6, so the first edge runs from the
   * last corner back to the first. For (20,15), only the right edge from (34,8) to (32,27) flips
   * it, crossing at about x 33.3, so the point is inside.
   */
  private fun inside(x: Float, y: Float): Boolean {
    var inside = false
    var j = 6
    for (i in 0 until 8 step 2) {
      if ((quad[i + 1] > y) != (quad[j + 1] > y) &&
          x < (y - quad[i + 1]) * (quad[j] - quad[i]) / (quad[j + 1] - quad[i + 1]) + quad[i]) inside = !inside
      j = i
    }
    return inside
  }

  /**
   * Pixels inside the quad or on one of its exact corners are white, and all others are dark grey.
   * The corners are added because the crossing test can leave boundary points out.
   */
  private fun photo(): File {
    val bitmap = Bitmap.createBitmap(40, 32, Bitmap.Config.ARGB_8888)
    for (y in 0 until 32) for (x in 0 until 40)
      bitmap.setPixel(x, y, if (inside(x.toFloat(), y.toFloat()) || quad.indices.step(2).any { quad[it] == x.toFloat() && quad[it + 1] == y.toFloat() }) Color.WHITE else Color.rgb(40, 40, 40))
    return temp.newFile("photo.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  /**
   * Main.immediate runs deskew right away up to its first suspension, and idling the looper lets
   * the fragment be added. The result is only appended to results once the coroutine finishes.
   */
  private fun start(activity: FragmentActivity, source: File, dest: File, results: MutableList<Bitmap?>): DeskewFragment {
    CoroutineScope(Dispatchers.Main.immediate).launch { results.add(DeskewFragment.deskew(activity, source, dest, mimeType = "image/png")) }
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.findFragmentByTag("DeskewFragment") as DeskewFragment
  }

  @Test
  fun straightensThePageWithinTheFoundCorners() {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
    val dest = File(temp.root, "page.png")
    val results = mutableListOf<Bitmap?>()
    val fragment = start(activity, photo(), dest, results)
    val dialog = fragment.dialog as AlertDialog
    val view = dialog.findViewById<DeskewView>(R.id.deskew_view)!!
    // The corners it finds must equal quad exactly, with zero tolerance.
    assertArrayEquals(quad, view.corners, 0f)

    // The first positive press straightens the image in the view but does not finish the call, so
    // results is still empty.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    val straight = view.currentBitmap!!
    // 28 by 19 sits close to the lengths of the page's edges: top from (6,4) to (34,8) is about
    // 28.3, left from (6,4) to (4,23) about 19.1.
    assertEquals(28, straight.width)
    assertEquals(19, straight.height)
    // all of the page, and none of the dark ground around it, within the outer row of pixels
    for (y in 1 until straight.height - 1) for (x in 1 until straight.width - 1)
      assertEquals("($x, $y)", Color.WHITE, straight.getPixel(x, y))
    assertTrue(results.isEmpty())

    dialog.findViewById<RadioGroup>(R.id.deskew_filters)!!.check(R.id.filter_threshold)
    // The second press, with the threshold filter checked, completes the call; the result keeps
    // the straightened width and is also written to dest.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val result = results.single()!!
    assertEquals(28, result.width)
    assertEquals(28, BitmapFactory.decodeFile(dest.path).width)
  }

  @Test
  fun cancelHandsOnNothing() {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
    val results = mutableListOf<Bitmap?>()
    val fragment = start(activity, photo(), File(temp.root, "none.png"), results)
    (fragment.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(results.single())
  }
}
