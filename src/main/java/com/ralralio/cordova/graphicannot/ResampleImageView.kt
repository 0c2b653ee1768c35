/*
 * An image view that shows a picture from a URI, decoded at a reduced sample size to suit the
 * view's current size. loadImageFromUri turns http and https URIs into a file in docDir,
 * downloading it first and calling itself again when the file is absent. It then reads only the
 * image bounds off the main thread and reports them through loadListener. loadScaledImage, also
 * called from onSizeChanged, decodes with a sample size worked out from those bounds and the view
 * size, and cancels any earlier decode. The view starts transparent and fades in on the first
 * setBitmap.
 */
package com.ralralio.cordova.graphicannot

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.annotation.UiThread
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import app.util.DisplayInsets
import app.util.ImageUtils
import app.util.LogExceptionHandler
import app.util.BitmapUtils
import com.ralralio.utility.copyContentTo
import com.ralralio.utility.openInputStream
import com.ralralio.utility.DateConverter
import java.io.BufferedInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class ResampleImageView(
    context: Context,
    private val uiScope: CoroutineScope,
    private val docDir: File
) : AppCompatImageView(context, null) {
    /**
     * Invoked with width and height only while sizeKnown is false, from whichever comes first: the
     * bounds read or the first decoded bitmap.
     */
    var loadListener: ((Int, Int) -> Unit)? = null
        set

    /**
     * -1 means no image yet, so onSizeChanged skips decoding until these are set.
     */
    private var imageWidth = -1
    private var imageHeight = -1
    private var sizeKnown = false

    private var imageUri: Uri? = null
    /**
     * An equal newly computed value makes loadScaledImage return without decoding.
     */
    private var inSampleSize = ZERO
    private var loadJob: Job? = null
    private val placeholderColor = Color.WHITE

    init {
        scaleType = ImageView.ScaleType.FIT_XY
        // Fully transparent until setBitmap fades the view in.
        alpha = 0f
    }

    /**
     * A null bitmap shows a white ColorDrawable placeholder, and a bitmap replaces it.
     */
    private fun setBitmap(bm: Bitmap?) {
        if (bm != null) {
            if (!sizeKnown)
                loadListener?.invoke(bm.width, bm.height)
            sizeKnown = true

            setImageBitmap(bm)
        } else {
            // Keeps an existing placeholder instead of creating another one.
            if (drawable !is ColorDrawable)
                setImageDrawable(ColorDrawable(placeholderColor))
        }

        if (alpha < 1f)
            animate().alpha(1f)
    }

    @UiThread
    fun loadScaledImage(uri: Uri?, width: Int, height: Int) {
        val sis = ImageUtils.calculateInSampleSize(
            imageWidth, imageHeight,
            width, height)
        if (inSampleSize == sis)
            return

        inSampleSize = sis
        // Cancels the previous decode so a late result cannot overwrite the newer request.
        loadJob?.cancel()
        loadJob = null
        if (uri == null)
            setBitmap(null)
        else loadJob = uiScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    BitmapUtils.decodeScaled(context, uri = uri,
                        sampleSize = sis)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.w("ResampleImageView", e.message ?: e.javaClass.name)
                    null
                }
            }
            // A job cancelled while decoding must not touch the view.
            if (isActive) {
                setBitmap(bitmap)
                loadJob = null
            }
        }
    }

    fun loadImageFromUri(uri: Uri) {
        // remote images are cached in docDir under the SHA-1 of their URL
        val uri2 = if (uri.scheme == "http" || uri.scheme == "https") {
            // Remote images get a file name made from the SHA-1 hash of the full URL, so the same
            // URL maps to the same file.
            val name = "_img" + DateConverter.toHexString(MessageDigest.getInstance("SHA-1")
                .digest(uri.toString().toByteArray()))

            val file = File(docDir, name)
            if (!file.exists()) {
                uiScope.launch(LogExceptionHandler("ResampleImageView")) {
                    val f = copyContentTo(context, uri, file)
                    // The second call gets a file URI and takes the local branch.
                    loadImageFromUri(f.toUri())
                }
                return
            }
            file.toUri()
        } else uri

        imageUri = uri2
        sizeKnown = false
        inSampleSize = ZERO

        // Data URIs skip the bounds read, so their size is reported by the first decoded bitmap.
        if (uri2.scheme == "data") {
            imageWidth = 0
            imageHeight = 0

            // These are the view's own width and height; a view not yet laid out waits for
            // onSizeChanged.
            if (width > 0 && height > 0)
                loadScaledImage(uri2, width, height)
        }
        else uiScope.launch {
            val (iw, ih) = withContext(Dispatchers.IO) {
                try {
                    BufferedInputStream(openInputStream(context, uri2)).use { inputStream ->
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeStream(inputStream, null, options)

                        when (ImageUtils.getOrientation(context, uri2)) {
                            // For a quarter-turn orientation the sides swap, so a 4000x3000 photo
                            // with orientation 90 is reported as 3000x4000.
                            90, 270 -> DisplayInsets(options.outHeight, options.outWidth)
                            else -> DisplayInsets(options.outWidth, options.outHeight)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Log.w("ImageUtils", e.message ?: e.javaClass.name)
                    null
                } ?: DisplayInsets(0, 0)
            }
            // A later loadImageFromUri call replaced the image, so this result is dropped.
            if (imageUri != uri2)
                return@launch
            imageWidth = iw
            imageHeight = ih

            if (!sizeKnown)
                loadListener?.invoke(imageWidth, imageHeight)
            sizeKnown = true

            if (width > 0 && height > 0)
                loadScaledImage(uri2, width, height)
        }
    }

    companion object {
        const val ZERO = 0
    }

    /**
     * Asks for a new decode whenever the view gets a non-empty size after the image bounds are
     * known.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0 &&
            imageWidth >= 0 && imageHeight >= 0) {
            loadScaledImage(imageUri, w, h)
        }
    }
}
