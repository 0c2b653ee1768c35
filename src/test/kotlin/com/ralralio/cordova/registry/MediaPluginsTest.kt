/*
 * Runs the camera, capture and media plugins through a BridgePage. For the camera,
 * page.activityResult answers each started intent, here by writing a picture to the file the
 * intent asks for. The capture test drives the recording dialog and writes bytes where the
 * shadowed recorder was told to write. The media test opens a message channel first and follows
 * the state messages sent on it. Each plugin is built with the page plugin manager's handlers.
 */
package com.ralralio.cordova.registry

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import com.ralralio.cordova.camera.CameraLauncher
import com.ralralio.cordova.media.Media
import com.ralralio.cordova.mediacapture.Capture
import com.ralralio.soundrecorder.VUMeter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The registry's camera and sound plugins, as a page calls them. */
@RunWith(RobolectricTestRunner::class)
class MediaPluginsTest {
  private val page = BridgePage()

  @Test
  fun cameraPhotoComesBackScaledAsAFileUrl() {
    // The handler acts as the camera app: it writes a 40 by 30 PNG to the EXTRA_OUTPUT path the
    // plugin put in the intent and answers RESULT_OK with no data intent.
    page.activityResult = { intent ->
      val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
      File(output.path!!).outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
      Activity.RESULT_OK to null
    }
    val plugin = page.plugin("Camera") { CameraLauncher(it, page.pluginManager.mediaHandler) }
    // The two 20s bound the size: the 40 by 30 picture keeps its 4:3 ratio and comes back 20 by
    // 15, as checked below, as a file URL.
    val url = page.call(plugin, "takePicture", 80, CameraLauncher.FILE_URI, CameraLauncher.CAMERA, 20, 20, CameraLauncher.JPEG).message as String
    // single also fails unless exactly one activity was started for the picture.
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, page.started.single().action)
    val photo = BitmapFactory.decodeFile(Uri.parse(url).path)
    assertEquals(20, photo.width)
    assertEquals(15, photo.height)

    // This time the handler writes nothing and cancels, and the plugin must answer with an ERROR
    // status rather than a URL.
    page.activityResult = { Activity.RESULT_CANCELED to null }
    val cancelled = page.call(plugin, "takePicture", 80, CameraLauncher.FILE_URI, CameraLauncher.CAMERA, 20, 20, CameraLauncher.JPEG)
    assertEquals(PluginResult.Status.ERROR.ordinal, cancelled.status)
  }

  @Test
  fun captureAudioRecordsWithTheMeterAndCancelGivesNoFiles() {
    val plugin = page.plugin("Capture") { Capture(it, page.pluginManager.resourceApi, page.pluginManager.mediaHandler) }
    val id = page.exec(plugin, "captureAudio", JSONObject())
    // The recording dialog shows after exec returns, so its views are only looked up once it is
    // showing.
    page.until { ShadowDialog.getLatestDialog()?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // the elapsed time shows under the meter
    assertTrue(dialog.findViewById<View>(com.objectiflune.captureonthego.R.id.record_time)!!.getGlobalVisibleRect(Rect()))
    // The inner recorder is the one whose shadow reports the output path the plugin chose.
    val recording = dialog.findViewById<VUMeter>(com.objectiflune.captureonthego.R.id.vumeter)!!.recorder!!.recorder!!
    // the device's recorder writes the sound
    File(shadowOf(recording).outputPath).writeBytes(ByteArray(64))
    // The positive button ends the recording, and the plugin then answers the exec'd id with a
    // JSON array of files.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    val files = page.resultOf(id).message as JSONArray
    assertEquals("audio/amr", files.getJSONObject(0).getString("type"))
    assertEquals(64, files.getJSONObject(0).getInt("size"))

    val cancelled = page.exec(plugin, "captureAudio", JSONObject())
    // getLatestDialog still returns the first dialog until the new one shows, so the wait checks
    // for a different dialog before pressing its negative button.
    page.until { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    // Cancelling yields no files, reported as an error object with the CAPTURE_NO_MEDIA_FILES
    // code.
    assertEquals(Capture.CAPTURE_NO_MEDIA_FILES, (page.resultOf(cancelled).message as JSONObject).getInt("code"))
  }

  @Test
  fun mediaRecordsAndReportsItsState() {
    val plugin = page.plugin("Media") { Media(it, page.pluginManager.resourceApi) }
    // The channel is opened before recording starts, so every state message from the recording
    // reaches its callback id.
    val channel = page.exec(plugin, "messageChannel")
    page.exec(plugin, "startRecordingAudio", "m1", "note.amr")
    page.until { page.results.any { it.first == channel } }
    val running = page.results.last { it.first == channel }.second.message as JSONObject
    assertEquals(Media.MEDIA_RUNNING, running.getJSONObject("status").getInt("value"))
    val path = page.call(plugin, "stopRecordingAudio", "m1").message as String
    // The recording lands in the activity's cache directory under the name the page gave.
    assertEquals(File(page.activity.cacheDir, "note.amr").absolutePath, path)
    val stopped = page.results.last { it.first == channel }.second.message as JSONObject
    // Stopping sends a duration message on the channel after the running status.
    assertEquals(Media.MEDIA_DURATION, stopped.getJSONObject("status").getInt("msgType"))
  }
}
