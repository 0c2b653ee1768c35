/*
 * Shows a picture hotspot inside a player frame, with a centered spinner and an optional close
 * button. update() decodes the URI into a bitmap on the IO dispatcher, only on its first call. It
 * then passes the result to setImageBitmap() on the main scope. setImageBitmap() either shows the
 * bitmap and reports its pixel size to the size-hint handlers, or shows an error toast and runs
 * the pending actions.
 */
package com.ralralio.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import app.util.BitmapUtils
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@SuppressLint("ViewConstructor")
internal class PicturePlayer(
        context: Context,
        uiScope: CoroutineScope,
        link: MediaHotspot,
        showClose: Boolean
) : StillImagePlayer(context, uiScope, link, !showClose) {

	private val imageView = ImageView(context)
	private val progressBar = ProgressBar(context)

	init {
		addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
		(LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)).apply {
			gravity = Gravity.CENTER
			progressBar.visibility = View.GONE
			addView(progressBar, this)
		}
		if (closeButton != null) {
			(LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)).apply {
				gravity = Gravity.TOP or Gravity.END
				addView(closeButton, this)
			}
		}
	}

	private var started = false

	override fun update() {
        if (started)
            return

		started = true

		val uri = hotspot.uri ?: return
        progressBar.visibility = View.VISIBLE

		uiScope.launch {
			val bitmap =
					withContext(Dispatchers.IO) {
						var bitmap: Bitmap? = null
						try {
							// Decoding errors other than cancellation are logged and leave the
							// bitmap null.
							bitmap = context?.let { BitmapUtils.decodeUri(it, uri) }
						} catch (e: CancellationException) {
							throw e
						} catch (e: Throwable) {
							Log.w(TAG, e.message ?: e.javaClass.name)
						}

						bitmap
					}

			progressBar.visibility = View.GONE
			// Runs whether or not decoding succeeded, before the bitmap is shown or the error is
			// handled.
			super.update()

			setImageBitmap(bitmap)
		}
	}

	internal fun setImageBitmap(bitmap: Bitmap?) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap)

			if (sizeHintHandlers.isNotEmpty()) {
				val w = bitmap.width
				val h = bitmap.height
				// A snapshot of the handlers, called in a later coroutine with the bitmap's width
				// and height in pixels.
				val handlers = sizeHintHandlers.toList()
				uiScope.launch { handlers.forEach { it(w, h) } }
			}
		} else {
			context?.let {
				Toast.makeText(it, R.string.error_loading_image, Toast.LENGTH_SHORT).show()
			}

			// A null bitmap from any cause ends here after the toast.
			runPendingActions()
		}
	}

	companion object {
		private const val TAG = "PicturePlayer"
	}
}
