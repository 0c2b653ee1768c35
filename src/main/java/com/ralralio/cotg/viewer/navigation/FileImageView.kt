/*
 * Shows an image file at a requested height, decoding it off the UI thread and reusing decoded
 * bitmaps from a weak-keyed cache shared by all instances. setImagePath stores the path and height
 * and reads the file's dimensions synchronously, so onMeasure can size the view to the image's
 * aspect ratio. It then either shows a cached bitmap decoded for the same height or launches a
 * coroutine that decodes on the IO dispatcher. The decoded result is shown only if the view still
 * points at that path. Each new call cancels the previous load job.
 */
package com.ralralio.cotg.viewer.navigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import app.util.ImageUtils
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileImageView(context: Context) : AppCompatImageView(context, null) {
	private var loadJob: Job? = null

	private var imageWidth: Int = 0
	private var imageHeight: Int = 0
	private var requestedHeight: Int = 0
	private var path: String? = null

	class CacheEntry(p: String, b: Bitmap?, h: Int) {
		var bitmap: Bitmap? = b
		var pathRef: WeakReference<String> = WeakReference(p)
		var height: Int = h
	}

	/** Returns true if this ImageView has been modified.
	 * Set path to null to clear the image. */
	fun setImagePath(newPath: String?, maxHeight: Int, uiScope: CoroutineScope): Boolean {
		// A repeated non-null path at the same height is a no-op and returns false, while a null
		// path always falls through and clears the image.
		if (newPath != null && newPath == path && maxHeight == requestedHeight)
			return false

		// cancel any queued loads
		loadJob?.cancel()

		// look up a cached image for this path
		val cachedImage = if (newPath != null) cache[newPath] else null

		requestedHeight = maxHeight
		path = newPath

		if (newPath != null) {
			try {
				// determine the source image's known dimensions
				val bmInfo = BitmapFactory.Options()
				bmInfo.inJustDecodeBounds = true
				BitmapFactory.decodeFile(path, bmInfo)
				imageWidth = bmInfo.outWidth
				imageHeight = bmInfo.outHeight

				// use the cached image, if it was decoded for the same height
				if (cachedImage != null && cachedImage.height == maxHeight) {
					val cachePath = cachedImage.pathRef.get()
					if (cachePath != null)
						// The cache is keyed weakly by the exact String instance inserted, so
						// holding that instance in path keeps the entry alive while this view
						// shows it.
						path = cachePath
					setImageBitmap(cachedImage.bitmap)
				} else {
					// The old image is cleared so it is not shown while the new decode is pending.
					setImageResource(0)
					loadJob = uiScope.launch {
						val decodedImage = withContext(Dispatchers.IO) {
							ImageUtils.decodeSampledFile(newPath, Int.MAX_VALUE, maxHeight)
						}
						// The path check drops a stale result when the view was given another path
						// while decoding.
						if (decodedImage != null && path == newPath) {
							setImageBitmap(decodedImage)
							// The entry survives only while something strongly references this
							// newPath instance, such as this view's path field.
							cache[newPath] = CacheEntry(newPath, decodedImage, maxHeight)
						}
					}
				}
			} catch (e: CancellationException) {
				throw e
			} catch (t: Throwable) {
				Log.e("FileImageView", "Failed to load image: $newPath", t)
			}
		} else {
			imageWidth = 0
			imageHeight = 0
			setImageResource(0)
		}

		return true
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		if (imageHeight > 0) {
			val height = MeasureSpec.getSize(heightMeasureSpec)
			// Width follows the image's aspect ratio and ignores widthMeasureSpec; for example, an
			// 800x1200 image at height 600 gives width 800*600/1200 = 400.
			val width = imageWidth * height / imageHeight
			setMeasuredDimension(width, height)
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		}
	}

	companion object {
		/**
		 * The 10 is only an initial capacity, not a size limit.
		 */
		private val cache = WeakHashMap<String, CacheEntry>(10)
	}
}
