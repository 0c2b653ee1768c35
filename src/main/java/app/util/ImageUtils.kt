package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.ralralio.utility.getFilePath
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ImageUtils {
    /**
     * Calculates a power-of-two sample size for decoding an image near the requested dimensions.
     */
    fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        var w = width
        var h = height
        // Halves both sides together until neither exceeds its requested size.
        while (h > reqHeight || w > reqWidth) {
            sampleSize *= 2
            h /= 2
            w /= 2
        }
        // Steps back one power of two when both sides fell strictly below the request, so
        // 3000x3000 at 1000x1000 returns 2 (1500) rather than 4 (750).
        return if (sampleSize > 1 && h < reqHeight && w < reqWidth) sampleSize / 2 else sampleSize
    }

    /**
     * Returns degrees an image is rotated from native orientation, to one of
     * 0, 90, 180 or 270. Value represents desired rotation to correct image.
     * Falls back to the EXIF data of the file when the content provider gives no orientation.
     */
    fun getOrientation(context: Context, uri: Uri?): Int {
        // A null uri throws IllegalArgumentException.
        require(uri != null) { "bad argument to getOrientation" }
        // Only content URIs can carry a MediaStore orientation column.
        if ("content" == uri.scheme) {
            try {
                val columns = arrayOf<String?>(android.provider.MediaStore.Images.Media.ORIENTATION)
                val cursor = context.contentResolver?.query(uri, columns, null, null, null)
                cursor?.use {
                    if (it.moveToNext()) {
                        // The first row's value is returned as stored, without mapping.
                        return it.getInt(0)
                    }
                }
            } catch (ex: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
                throw ex
            } catch (ex: Throwable) {
                Log.w("ImageUtils", ex.message ?: ex.javaClass.name)
            }
        }
        // Reached when the scheme is not content, the query gave no row, or it failed. With no
        // file path the result is 0.
        getFilePath(context, uri)?.also {
            val metadata = try {
                ExifInterface(it)
            } catch (ex: IOException) {
                Log.w("ImageUtils", ex.message ?: ex.javaClass.name)
                return 0
            }
            val n = metadata.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            // Any value other than the three pure rotations, including mirrored ones, maps to 0.
            return when (n) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }
        return 0
    }

    fun decodeSampledFileDescriptor(fd: FileDescriptor?, reqWidth: Int, reqHeight: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            result = if (reqWidth > 0 && reqHeight > 0) {
                val options = BitmapFactory.Options()
                // The bounds pass only fills outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(fd, null, options)
                options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
                options.inJustDecodeBounds = false
                BitmapFactory.decodeFileDescriptor(fd, null, options)
            } else {
                // A zero or negative requested size decodes at full resolution.
                BitmapFactory.decodeFileDescriptor(fd)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Log.w("ImageUtils", ex.message ?: ex.javaClass.name)
        }
        // Null when decoding failed or threw.
        return result
    }

    fun decodeSampledFile(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Both sizes must be positive, since the sampling loop only stops once each side is at
            // most its request.
            if (reqWidth > 0 && reqHeight > 0) {
                // First decode with inJustDecodeBounds=true to check dimensions
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imagePath, options)
                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false
                bitmap = BitmapFactory.decodeFile(imagePath, options)
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Log.w("ImageUtils", ex.message ?: ex.javaClass.name)
            // Discards any partly assigned result so a failure always yields null.
            bitmap = null
        }
        return bitmap
    }

    /**
     * Decodes a mutable bitmap, downsampled by a power of 2 so that the chosen side is at most maxSize.
     * @param rectOut rect to receive the bounds of the original image
     * @return the decoded Bitmap, or null if the image could not be measured
     */
    fun getScaledBitmap(context: Activity, uri: Uri?, maxSize: Int, rectOut: Rect?, useShorterSide: Boolean): Bitmap? {
        require(maxSize > 0 && uri != null) { "bad argument to getScaledBitmap" }
        var bitmap: Bitmap? = null
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Bounds-only pass, so only the image size is read here.
        BitmapUtils.decodeUriWithOptions(context, uri, options)
        val bounds = Rect(0, 0, options.outWidth, options.outHeight)
        // rectOut is filled even when the image cannot be measured, and then holds 0 x 0.
        rectOut?.set(bounds)
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Example: 4000x3000 with maxSize 1024 on the longer side goes 4000, 2000, 1000,
            // giving sampleSize 4.
            var dim = if (useShorterSide) min(bounds.width(), bounds.height()) else max(bounds.width(), bounds.height())
            // Find the smallest power of 2 that brings the dimension within maxSize
            var sampleSize = 1
            while (dim > maxSize) {
                sampleSize = sampleSize shl 1
                dim = dim ushr 1
            }
            // Skips decoding when sampling would shrink the shorter side to 0 pixels.
            if (sampleSize > 0 && min(bounds.width(), bounds.height()) / sampleSize > 0) {
                // Decode the downsampled bitmap
                options = BitmapFactory.Options()
                // A new Options object is used so inJustDecodeBounds from the first pass does not
                // carry over.
                options.inMutable = true
                options.inSampleSize = sampleSize
                bitmap = BitmapUtils.decodeUriWithOptions(context, uri, options)
            }
        }
        return bitmap
    }

    /**
     * Scales the source dimensions to fit within outerWidth x outerHeight, keeping the aspect
     * ratio and rounding to whole pixels.
     *
     * @return a DisplayInsets with the scaled width and height, or 0 x 0 if a source dimension is 0
     */
    fun scaleDimensions(sourceWidth: Float, sourceHeight: Float, outerWidth: Int, outerHeight: Int): DisplayInsets {
        if (sourceWidth == 0f || sourceHeight == 0f) {
            return DisplayInsets(0, 0)
        }
        // Tries filling the full outer height first. Example: 400x200 into 300x300 gives width
        // 600, too wide, so the other branch yields 300x150.
        val newWidth = (outerHeight * sourceWidth / sourceHeight).roundToInt()
        return if (newWidth <= outerWidth) {
            DisplayInsets(newWidth, outerHeight)
        } else {
            DisplayInsets(outerWidth, (sourceHeight / sourceWidth * outerWidth).roundToInt())
        }
    }

    /**
     * Scales the source dimensions to fit within outerWidth x outerHeight, keeping the aspect ratio.
     *
     * @return a float array with the scaled width and height, or 0, 0 if a source dimension is 0
     */
    fun scaleDimensionsFloat(sourceWidth: Float, sourceHeight: Float, outerWidth: Float, outerHeight: Float): FloatArray {
        if (sourceWidth == 0f || sourceHeight == 0f) {
            return floatArrayOf(0f, 0f)
        }
        val newWidth = outerHeight * sourceWidth / sourceHeight
        return if (newWidth <= outerWidth) {
            floatArrayOf(newWidth, outerHeight)
        } else {
            floatArrayOf(outerWidth, sourceHeight / sourceWidth * outerWidth)
        }
    }

    /**
     * Scales the source dimensions to fit within outerWidth x outerHeight, keeping the aspect
     * ratio and rounding down to whole pixels.
     *
     * @return a DisplayInsets with the scaled width and height, or 0 x 0 if a source dimension is 0
     */
    fun scaleDimensionsInt(sourceWidth: Int, sourceHeight: Int, outerWidth: Int, outerHeight: Int): DisplayInsets {
        if (sourceWidth == 0 || sourceHeight == 0) {
            return DisplayInsets(0, 0)
        }
        // Rounds down so the result never exceeds the outer box by a rounding pixel.
        val newWidth = floor(outerHeight * sourceWidth.toFloat() / sourceHeight).toInt()
        return if (newWidth <= outerWidth) {
            DisplayInsets(newWidth, outerHeight)
        } else {
            DisplayInsets(outerWidth, floor(sourceHeight.toFloat() / sourceWidth * outerWidth).toInt())
        }
    }
}
