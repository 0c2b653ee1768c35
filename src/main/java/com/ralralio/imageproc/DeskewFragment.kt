/*
 * Runs a two-step dialog over one photo. onCreateDialog decodes settings.inputUri and seeds the
 * view with the corners Deskew finds. The first OK warps the area inside the dragged corners into
 * a new bitmap. The filter buttons then swap in a filtered copy, and the second OK rotates, writes
 * and hands it on. Whether deskewed is set is what tells onOkClicked which step it is in, and both
 * the OK path and the cancel path end by giving resultCallback the bitmap or null.
 */
package com.ralralio.imageproc

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.functions.UnaryFunction
import app.scan.DeskewDialogListener
import app.scan.ScanSettings
import com.objectiflune.captureonthego.R
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Straightens a photographed page: the corners Deskew finds can be dragged in the DeskewView, OK
 * corrects the perspective, then a filter can be picked and OK saves the result to the output URI
 * and hands it to resultCallback. Cancel hands on null.
 */
class DeskewFragment : DialogFragment() {
  /**
   * Read when the dialog is created (input URI, rotation) and again on each OK (size limits,
   * output URI, format, quality), so it must be set before the dialog is shown, as deskew() does.
   */
  var settings = ScanSettings()
  /**
   * deskew() supplies one that clears this field on its first call, so any later call goes
   * nowhere.
   */
  var resultCallback: UnaryFunction<Bitmap?, Unit>? = null

  /**
   * Null when the input cannot be decoded; OK then just closes the dialog with null.
   */
  private var source: Bitmap? = null
  /**
   * Set by the first OK; once it is non-null, the next OK saves instead of warping again.
   */
  private var deskewed: Bitmap? = null
  /**
   * The filtered copy of deskewed for the checked filter, or null to use deskewed as it is.
   */
  private var filtered: Bitmap? = null
  private lateinit var deskewView: DeskewView
  private lateinit var filters: RadioGroup

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    val view = LayoutInflater.from(context).inflate(R.layout.deskew_fragment, null)
    deskewView = view.findViewById(R.id.deskew_view)
    filters = view.findViewById(R.id.deskew_filters)
    // Before the first OK deskewed is null, so a change of filter at that point does nothing.
    filters.setOnCheckedChangeListener { _, id -> showFiltered(id) }
    // If decoding fails, the view gets no crop mode and source stays null.
    source = decode(context, settings.inputUri)?.also { bitmap ->
      val corners = FloatArray(8)
      Deskew.findCorners(bitmap, corners)
      deskewView.setCropMode(bitmap, corners)
      deskewView.rotationDegree = settings.rotation
    }
    val dialog = AlertDialog.Builder(context)
        .setView(view)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, DeskewDialogListener(this))
        .create()
    // set once shown, so that OK does not close the dialog before the second step
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onOkClicked(this) }
    }
    return dialog
  }

  /**
   * Runs on a user cancel such as back or a tap outside; dismiss() from code does not come here,
   * so finish and onOkClicked call resultCallback themselves.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    resultCallback?.applyUnary(null)
  }

  /**
   * Null when the provider gives no stream or the data is not a decodable image; a URI that cannot
   * be opened throws instead.
   */
  private fun decode(context: Context, uri: Uri): Bitmap? =
      context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

  private fun showFiltered(id: Int) {
    val straight = deskewed ?: return
    // Each filter writes into a fresh bitmap of the page's size and leaves the straightened page
    // untouched.
    fun blank() = Bitmap.createBitmap(straight.width, straight.height, Bitmap.Config.ARGB_8888)
    filtered = when (id) {
      R.id.filter_grayscale -> blank().also { Deskew.convertToGrayscale(straight, it) }
      R.id.filter_threshold -> blank().also { Deskew.adaptiveThreshold(straight, THRESHOLD_BLUR, it) }
      // If computeHistogram gives null, filtered becomes null and the plain page is shown.
      R.id.filter_contrast -> Deskew.computeHistogram(straight)?.let { histogram ->
        blank().also { Deskew.filterHistogram(straight, histogram, HISTOGRAM_CLIP, it) }
      }
      else -> null
    }
    deskewView.setDespeckleMode(filtered ?: straight)
  }

  private fun finish() {
    val straight = deskewed ?: return
    var result = filtered ?: straight
    // A rotation of 0, 360 or -360 skips the copy; a rotation of 90 turns the page a quarter turn
    // with filtering, swapping its width and height.
    if (settings.rotation % 360 != 0) {
      result = Bitmap.createBitmap(result, 0, 0, result.width, result.height,
          Matrix().apply { setRotate(settings.rotation.toFloat()) }, true)
    }
    // With Uri.EMPTY nothing is written, but the bitmap is still handed to the callback.
    if (settings.outputUri != Uri.EMPTY) {
      requireContext().contentResolver.openOutputStream(settings.outputUri)?.use {
        // Any other mime type, null included, gives JPEG; the PNG format ignores quality.
        val format = if (settings.mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        result.compress(format, settings.quality, it)
      }
    }
    // dismiss() does not trigger onCancel, so on this path the callback runs only here.
    dismiss()
    resultCallback?.applyUnary(result)
  }

  companion object {
    private const val TAG = "DeskewFragment"
    private const val THRESHOLD_BLUR = 15.0
    private const val HISTOGRAM_CLIP = 0.01

    /** First OK: corrects the perspective within the corners; second OK: saves. */
    @JvmStatic
    fun onOkClicked(fragment: DeskewFragment) {
      val source = fragment.source
      // With no decoded photo there is nothing to warp, so OK ends the dialog with null.
      if (source == null) {
        fragment.dismiss()
        fragment.resultCallback?.applyUnary(null)
        return
      }
      if (fragment.deskewed != null) {
        fragment.finish()
        return
      }
      val corners = fragment.deskewView.corners
      val size = IntArray(2)
      // getOutputSize fills size with the output width then height, from the corners, the photo's
      // size and the settings' width and height.
      Deskew.getOutputSize(corners, source.width, source.height, fragment.settings.width, fragment.settings.height, size)
      val straight = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)
      Deskew.applyPerspectiveTransform(source, corners, size[0], size[1], straight)
      fragment.deskewed = straight
      fragment.deskewView.setDespeckleMode(straight)
      // The filters only appear after the first OK, once there is a page to filter.
      fragment.filters.visibility = View.VISIBLE
    }

    /**
     * Shows the deskew dialog over the photo in source and waits for the page it saves to dest,
     * or null when cancelled: the camera's post-processor.
     */
    suspend fun deskew(activity: FragmentActivity, source: File, dest: File, maxWidth: Int = 0, maxHeight: Int = 0,
                       mimeType: String? = null, quality: Int = 100): Bitmap? =
        suspendCancellableCoroutine { continuation ->
          DeskewFragment().apply {
            settings = ScanSettings(Uri.fromFile(source), maxWidth, maxHeight, Uri.fromFile(dest), mimeType, quality)
            resultCallback = object : UnaryFunction<Bitmap?, Unit> {
              // The isActive check keeps a cancelled caller from being resumed, and clearing
              // resultCallback turns later calls into no-ops.
              override fun applyUnary(one: Bitmap?) {
                resultCallback = null
                if (continuation.isActive) continuation.resume(one)
              }
            }
          }.show(activity.supportFragmentManager, TAG)
        }
  }
}
