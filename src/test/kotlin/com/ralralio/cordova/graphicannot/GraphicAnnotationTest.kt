/*
 * Runs the "HandDrawTool" plugin's edit, show and signature actions as a page calls them.
 * ShowingHost puts the views the handlers attach into the activity, so the tests can walk the
 * window's view tree to find the editor, the toolbar and the viewer. Toolbar menu actions pick
 * shapes or undo, touches draw, and the navigation button or a dialog button ends the action. The
 * results for the call id are then parsed as drawing data.
 */
package com.ralralio.cordova.graphicannot

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.BridgePage
import cordova.webview.CordovaHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The "HandDrawTool" plugin's editor, viewer and signature pad, as a page calls them. */
@RunWith(RobolectricTestRunner::class)
class GraphicAnnotationTest {
  private val page = BridgePage()

  /** The viewer's host, which shows the views the handlers attach. */
  private inner class ShowingHost : CordovaHost by page {
    override fun attachView(view: ViewGroup) = page.activity.addContentView(view, ViewGroup.LayoutParams(-1, -1))
    override fun detachView(view: ViewGroup) { (view.parent as? ViewGroup)?.removeView(view) }
  }

  private val plugin = page.plugin("HandDrawTool") { GraphicAnnotation(ShowingHost(), page.pluginManager.resourceApi, false) }

  /**
   * Walks the whole tree lazily and depth-first, each parent before its children.
   */
  private fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
  }

  /**
   * Returns the first view of type T in the activity window, or under another root such as a
   * dialog's decor view.
   */
  private inline fun <reified T : View> find(root: View = page.activity.window.decorView): T? =
      views(root).filterIsInstance<T>().firstOrNull()

  /** The toolbar's navigation (back) button. */
  private fun back() = views(find<Toolbar>()!!).filterIsInstance<android.widget.ImageButton>().first().performClick()

  /**
   * Touches go through dispatchTouchEvent, with a single move straight to the end point.
   */
  private fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0))
  }

  @Test
  fun editDrawsLineAndRectangleUndoesOneAndTheViewerShowsTheRest() {
    // Opens the editor with one-page arrays of empty strings at 400×300, index 0.
    val id = page.exec(plugin, "edit", JSONArray().put(""), JSONArray().put(""), 400, 300, 0)
    // Waits until the editor has been laid out with a non-zero width before sending touches.
    page.until { find<EditableDrawView>()?.width ?: 0 > 0 }
    val view = find<EditableDrawView>()!!
    val menu = find<Toolbar>()!!.menu
    menu.performIdentifierAction(R.id.mitem_shape_line, 0)
    view.drag(10f, 10f, 100f, 60f)
    menu.performIdentifierAction(R.id.mitem_shape_rectangle, 0)
    view.drag(120f, 20f, 200f, 90f)
    assertEquals(2, arrayListOf<ShapeModel>().also { ShapeModel.NvgParser.parse(view.graphicsData.toString(), it) }.size)
    // a rectangle is written as its four corners
    assertTrue(view.graphicsData.toString(), view.graphicsData.contains("m 120 20\nl 200 20\nl 200 90\nl 120 90\nz\ns"))
    // Undo through the menu removes the rectangle but keeps it available to redo.
    menu.performIdentifierAction(R.id.mitem_undo, 0)
    assertTrue(view.canRedo)
    back()
    // Going back closes the editor, which sends at least two results for this id.
    page.until { page.results.count { it.first == id } >= 2 }
    val results = page.results.filter { it.first == id }.map { it.second.message as JSONObject }
    // One result carries "data", and the last one carries index 0.
    val data = results.first { it.has("data") }.getString("data")
    assertEquals(0, results.last().getInt("index"))
    val shapes = arrayListOf<ShapeModel>().also { ShapeModel.NvgParser.parse(data, it) }
    // Only the line remains, because the undone rectangle is not saved.
    assertTrue(shapes.single().form is DrawableLine)

    // Opens the viewer on the saved data.
    val shown = page.exec(plugin, "show", JSONArray().put(""), JSONArray().put(data), 400, 300, 0)
    page.until { find<ReadonlyPageAdapter.DrawingView>()?.width ?: 0 > 0 }
    back()
    // Closing the viewer answers 0.
    assertEquals(0, page.resultOf(shown).message)
  }

  @Test
  fun signatureGivesItsDataOrZero() {
    // Asks for a 300×120 signature pad with two empty strings and false.
    val signed = page.exec(plugin, "signature", 300, 120, "", "", false)
    page.until { ShadowDialog.getLatestDialog()?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // The pad lives in the dialog's window, not in the activity's, so the search starts at the
    // dialog's decor view.
    page.until { find<EditableDrawView>(dialog.window!!.decorView)?.width ?: 0 > 0 }
    find<EditableDrawView>(dialog.window!!.decorView)!!.drag(20f, 20f, 200f, 80f)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    val data = page.resultOf(signed).message as String
    // The drag's start point appears in the data as "m 20 20".
    assertTrue(data, data.contains("\nm 20 20\n"))

    val cancelled = page.exec(plugin, "signature", 300, 120, "", "", false)
    // Waits for a showing dialog that is not the first one, which is still the latest until the
    // new one appears.
    page.until { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    // Cancelling answers 0 instead of data.
    assertEquals(0, page.resultOf(cancelled).message)
  }
}
