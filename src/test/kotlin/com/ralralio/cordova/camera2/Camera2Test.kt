/*
 * Drives the Camera2 plugin's takePicture from an opened form. The page's call opens a
 * CameraFragment in the viewer, the test works its buttons, and the answers are read from the
 * scripts the page evaluates. Before the form opens, open() installs ShadowImageCapture, whose
 * scene bitmap is what the captured photos show, and grants the camera permission. A call answers
 * each confirmed photo as a JSON object, and on back it answers a JSON array with one entry per
 * kept file.
 */
package com.ralralio.cordova.camera2

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import camera.ShadowImageCapture
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.formsubmit.FormFixture.Companion.until
import com.ralralio.cotg.viewer.OpenedForm
import com.ralralio.imageproc.DeskewFragment
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The in-app camera as a form's page calls it from the opened viewer, on the stand-in cameras (ShadowImageCapture). */
@RunWith(RobolectricTestRunner::class)
class Camera2Test {
  private lateinit var form: OpenedForm

  @Before
  fun open() {
    ShadowImageCapture.install()
    // The camera sees a light page on a dark ground
    ShadowImageCapture.scene = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.rgb(40, 40, 40))
      Canvas(this).drawRect(200f, 100f, 600f, 500f, Paint().apply { color = Color.WHITE })
    }
    // The camera permission is granted before the form exists, so the plugin needs no prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    form = OpenedForm()
  }

  @After
  fun close() = form.close()

  /** Calls takePicture as the page does and waits for the camera screen, its camera bound. */
  private fun takePicture(options: JSONObject): Pair<String, CameraFragment> {
    // The options go in as the single element of the argument array.
    val id = form.call("Camera2", "takePicture", JSONArray().put(options).toString())
    val viewer = form.activity.findFormViewerFragment()!!
    // The fragment is added asynchronously, so the test waits first for it to appear and then for
    // its camera to be bound (cameraInfo non-null).
    until { viewer.childFragmentManager.findFragmentById(R.id.content_frame) is CameraFragment }
    val fragment = viewer.childFragmentManager.findFragmentById(R.id.content_frame) as CameraFragment
    until { fragment.cameraView.controller?.cameraInfo != null }
    return id to fragment
  }

  private fun CameraFragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()

  /** A finger on the middle of the view, through the window as the screen delivers it. */
  private fun touch(view: View) {
    // Coordinates are taken in window space because the events go to the decor view, not straight
    // to the target view.
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val now = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
      // Both events use the same down time and no meta state, which makes a tap at the view's
      // centre.
      form.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  /** The page's last answer to the call, once it has one that [done] accepts. */
  private fun answer(id: String, done: (String) -> Boolean): String {
    // Waits until the last script is a callback for this id whose message done accepts. An earlier
    // answer of the other shape is skipped by done's prefix check.
    until { form.page.lastEvaluatedJavascript.orEmpty().startsWith("cordova.callbackFromNative('$id',") && done(form.answer(id).message) }
    return form.answer(id).message
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stamp's text as pixels
  fun cameraScreenControlsTheCameraAndAnswersItsConfirmedPhotosThenTheListOnBack() {
    // Asks for a 200x150 photo with a date stamp in the bottom right corner, and a thumbnail with
    // the _t.jpg suffix at 40x30.
    val (id, fragment) = takePicture(JSONObject().put("width", 200).put("height", 150).put("quality", 80).put("fast", false)
        .put("stamp", JSONArray(listOf("yyyy-MM-dd", "right|bottom", "large"))).put("tbext", "_t.jpg").put("tbwidth", 40).put("tbheight", 30))
    val controller = fragment.cameraView.controller!!
    // The flash setting shows on the controller at once. Torch and lens changes are waited for,
    // because they apply later.
    fragment.tap(R.id.button_switch_flash)
    assertEquals(ImageCapture.FLASH_MODE_ON, controller.imageCaptureFlashMode)
    fragment.tap(R.id.button_switch_torch)
    until { controller.torchState.value == TorchState.ON }
    fragment.tap(R.id.button_switch_camera)
    until { controller.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT }
    // Only after 1500 ms of looper time is the switch-camera button checked for being enabled
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertTrue(fragment.requireView().findViewById<View>(R.id.button_switch_camera).isEnabled)

    // Retake drops the first photo; OK answers the second
    fragment.tap(R.id.button_take_photo)
    until { fragment.requireView().findViewById<View>(R.id.button_back) != null }
    // Back is touched through the window, not clicked. Retaking removes the review buttons and
    // leaves savedFiles empty.
    touch(fragment.requireView().findViewById(R.id.button_back))
    until { fragment.requireView().findViewById<View>(R.id.button_back) == null }
    assertTrue(fragment.savedFiles.isEmpty())
    // The shutter has to be enabled again before the second photo can be taken.
    until { fragment.requireView().findViewById<View>(R.id.button_take_photo).isEnabled }
    fragment.tap(R.id.button_take_photo)
    until { fragment.requireView().findViewById<View>(R.id.button_ok) != null }
    fragment.tap(R.id.button_ok)
    val result = JSONObject(answer(id) { it.startsWith("{") })
    val file = fragment.savedFiles.single()
    // The answer's paths end with the saved file's name, and the thumbnail's path ends with that
    // name plus tbext.
    assertTrue(result.getString("file").endsWith(file.name))
    assertTrue(result.getString("thumbnail").endsWith(file.name + "_t.jpg"))
    val photo = BitmapFactory.decodeFile(file.path)
    // The photo is scaled from the 800x600 scene to the requested 200x150.
    assertEquals(200 to 150, photo.width to photo.height)
    // Below the page the ground is dark; the date stamp is white text in its right bottom corner only
    fun lightPixels(left: Int) = (left until left + 50).sumOf { x -> (132 until 150).count { y -> Color.red(photo.getPixel(x, y)) > 200 } }
    assertTrue(lightPixels(150) > 20)
    assertEquals(0, lightPixels(0))

    // Back answers the list of the one kept file and removes the fragment, but leaves the activity
    // open.
    form.activity.onBackPressed()
    assertEquals(1, JSONArray(answer(id) { it.startsWith("[") }).length())
    assertFalse(fragment.isAdded)
    assertFalse(form.activity.isFinishing)
  }

  @Test
  fun shutterComesBackAfterAFailedCapture() {
    // Empty options use the plugin's defaults.
    val (_, fragment) = takePicture(JSONObject())
    // the camera is gone when the shutter is pressed, so the capture fails
    CameraFragment.pauseCamera(fragment)
    fragment.tap(R.id.button_take_photo)
    // The shutter must be enabled again after the failure.
    until { fragment.requireView().findViewById<View>(R.id.button_take_photo).isEnabled }
  }

  @Test
  fun deskewedPhotoComesBackThroughTheDeskewDialog() {
    // deskew sends the photo through DeskewFragment; with format 1 the answer's file ends in .png.
    val (id, fragment) = takePicture(JSONObject().put("deskew", true).put("format", 1))
    fragment.tap(R.id.button_take_photo)
    until { form.activity.supportFragmentManager.findFragmentByTag("DeskewFragment") != null }
    val dialog = (form.activity.supportFragmentManager.findFragmentByTag("DeskewFragment") as DeskewFragment).dialog as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    val file = JSONObject(answer(id) { it.startsWith("{") }).getString("file")
    assertTrue(file.endsWith(".png"))
    assertTrue(fragment.savedFiles.single().length() > 0)
    // The temporary capture.jpg in the cache is gone once the deskewed file has been saved.
    assertFalse(File(form.activity.cacheDir, "capture.jpg").exists())
    until { form.activity.supportFragmentManager.findFragmentByTag("DeskewFragment") == null }
    form.activity.onBackPressed()
    // The file in the list on back is the same one that was saved.
    assertTrue(JSONArray(answer(id) { it.startsWith("[") }).getString(0).endsWith(fragment.savedFiles.single().name))
  }
}
