package com.ralralio.cordova.camera2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.Image
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.BridgePage
import com.ralralio.imageproc.DeskewFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The in-app camera as a page calls it; the camera device is a frame handed to the capture callback. */
@RunWith(RobolectricTestRunner::class)
class Camera2Test {
  private val page = BridgePage()

  /** A JPEG frame as CameraX delivers it. */
  private class Frame(private val jpeg: ByteArray, private val w: Int, private val h: Int) : ImageProxy {
    private val plane = object : ImageProxy.PlaneProxy {
      override fun getRowStride() = 0
      override fun getPixelStride() = 0
      override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    }
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.JPEG
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
    override fun getImage(): Image? = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
      override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
      override fun getTimestamp() = 0L
      override fun getRotationDegrees() = 0
      override fun getSensorToBufferTransformMatrix() = Matrix()
      override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
  }

  private fun open(options: JSONObject): Pair<String, CameraFragment> {
    val plugin = page.plugin("Camera2") { Camera2(it, page.pluginManager.mediaHandler) }
    val id = page.exec(plugin, "takePicture", options)
    page.until { page.activity.supportFragmentManager.fragments.any { it is CameraFragment } }
    return id to page.activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
  }

  /** An 800 x 600 photo of a light page on a dark ground. */
  private fun frame(): Frame {
    val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 40, 40)) }
    Canvas(bitmap).drawRect(200f, 100f, 600f, 500f, Paint().apply { color = Color.WHITE })
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Frame(jpeg.toByteArray(), 800, 600)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stamp's text as pixels
  fun capturedPhotoComesBackAtTheRequestedSizeWithItsDateStampAndThumbnail() {
    val (id, fragment) = open(JSONObject().put("width", 200).put("height", 150).put("quality", 80)
        .put("stamp", JSONArray(listOf("yyyy-MM-dd", "right|bottom", "large"))).put("tbext", "_t.jpg").put("tbwidth", 40).put("tbheight", 30))
    val button = fragment.requireView().findViewById<View>(R.id.button_take_photo)
    val file = File(page.tempFile, "photo.jpg")
    ConfirmedCaptureCallback(fragment, file, Date(), button, CompletableDeferred()).onCaptureSuccess(frame())

    val result = page.resultOf(id).message as JSONObject
    assertTrue(result.getString("file").endsWith("photo.jpg"))
    assertTrue(result.getString("thumbnail").endsWith("photo.jpg_t.jpg"))
    val photo = BitmapFactory.decodeFile(file.path)
    assertEquals(200 to 150, photo.width to photo.height)
    // Below the page the ground is dark; the date stamp is white text in its right bottom corner only
    fun lightPixels(left: Int) = (left until left + 50).sumOf { x -> (132 until 150).count { y -> Color.red(photo.getPixel(x, y)) > 200 } }
    assertTrue(lightPixels(150) > 20)
    assertEquals(0, lightPixels(0))
  }

  @Test
  fun deskewedPhotoComesBackThroughTheDeskewDialog() {
    val (id, fragment) = open(JSONObject().put("deskew", true).put("format", 1))
    val button = fragment.requireView().findViewById<View>(R.id.button_take_photo)
    val source = File(page.tempFile, "capture.jpg")
    TakePhotoCaptureCallback(fragment, source, page.tempFile, fragment.postProcessor!!, Date(), button, CompletableDeferred()).onCaptureSuccess(frame())
    page.until { page.activity.supportFragmentManager.findFragmentByTag("DeskewFragment") != null }
    val dialog = (page.activity.supportFragmentManager.findFragmentByTag("DeskewFragment") as DeskewFragment).dialog as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    val file = (page.resultOf(id).message as JSONObject).getString("file")
    assertTrue(file.endsWith(".png"))
    assertTrue(File(page.tempFile, file.substringAfterLast('/')).length() > 0)
    assertTrue(!source.exists())
  }
}
