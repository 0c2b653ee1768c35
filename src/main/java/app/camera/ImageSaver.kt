package app.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.view.Gravity
import androidx.camera.core.ImageProxy
import app.stamp.DateStampStyle
import app.util.ImageUtils
import java.io.File
import java.util.Date

/** Turns camera captures into photo files. */
object ImageSaver {

	fun thumbnailSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int) =
		ImageUtils.scaleDimensionsInt(width, height, maxWidth, maxHeight)

	/** Writes the capture as it came (JPEG); null if it cannot be written. */
	fun save(image: ImageProxy, dest: File): File? = try {
		if (image.format == ImageFormat.JPEG) {
			val buffer = image.planes[0].buffer
			dest.writeBytes(ByteArray(buffer.remaining()).also { buffer.get(it) })
		} else {
			dest.outputStream().use { upright(image).compress(Bitmap.CompressFormat.JPEG, 95, it) }
		}
		dest
	} catch (e: Exception) {
		null
	}

	/**
	 * Writes the capture upright, fitted within width x height (not scaled when either is 0 or
	 * less), with the date stamp drawn on it, as PNG or as JPEG of the quality. Returns the bitmap
	 * written, or null if it could not be.
	 */
	fun encode(image: ImageProxy, dest: File, width: Int, height: Int, png: Boolean, quality: Int,
			   stamp: DateStampStyle?, date: Date): Bitmap? = try {
		var bitmap = upright(image)
		if (width > 0 && height > 0 && (bitmap.width > width || bitmap.height > height)) {
			val size = thumbnailSize(bitmap.width, bitmap.height, width, height)
			bitmap = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
		}
		if (stamp != null) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
			// The style's bits (1 left, 2 right, 0x10 top, 0x20 bottom) as the preview overlay places them
			val gravityH = when {
				(stamp.gravity and 1) == 1 -> Gravity.LEFT
				(stamp.gravity and 2) == 2 -> Gravity.RIGHT
				else -> Gravity.CENTER_HORIZONTAL
			}
			val gravityV = when {
				(stamp.gravity and 0x10) == 0x10 -> Gravity.TOP
				(stamp.gravity and 0x20) == 0x20 -> Gravity.BOTTOM
				else -> Gravity.CENTER_VERTICAL
			}
			StampOverlay.drawStamp(Canvas(bitmap), stamp.dateFormat.format(date), stamp.textSizeRatio, gravityH or gravityV, 0)
		}
		dest.outputStream().use {
			bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, it)
		}
		bitmap
	} catch (e: Exception) {
		null
	}

	private fun upright(image: ImageProxy): Bitmap {
		val bitmap = image.toBitmap()
		val rotation = image.imageInfo.rotationDegrees
		if (rotation == 0) return bitmap
		val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
	}
}
