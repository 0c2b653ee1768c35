/*
 * Shows a PDF hotspot's first page inside a player frame, with a centered spinner and an optional
 * close button. update() starts the load once: the document is opened on the IO dispatcher (remote
 * URIs are first copied into a cache temp file), then the main scope adds a page view and reports
 * a size hint. The opened document and the temp file are kept in fields so that
 * runPendingActions() can tear them down. That teardown also runs when loading fails.
 */
package com.ralralio.media

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import app.util.ImageUtils
import app.viewer.PageSurfaceView
import com.ralralio.nbkdoc.HotspotPage
import com.ralralio.pdfengine.PDFDocument
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class PDFPlayer(
        context: Context,
        uiScope: CoroutineScope,
        link: MediaHotspot,
        showClose: Boolean
) : StillImagePlayer(context, uiScope, link, !showClose) {

	/**
	 * Added in init before the page view exists, so the page view later goes beneath it at index
	 * 0.
	 */
	private val progressBar: ProgressBar

	init {
		progressBar = ProgressBar(context)
		(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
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

	private var pdfView: PageSurfaceView? = null
	/**
	 * Set before the URI check, so the player tries to load at most once, even when the hotspot
	 * has no URI.
	 */
	private var started = false
	private var tempFile: File? = null
	private var document: PDFDocument? = null

	override fun update() {
        if (started)
            return

		started = true

		val uri = hotspot.uri ?: return
        progressBar.visibility = View.VISIBLE

		uiScope.launch {
			val pdf = withContext(Dispatchers.IO) {
				// These locals shadow the fields. Results go back only through the returned pair,
				// so the fields are written on the main scope.
				var tempFile: File? = null
				var document: PDFDocument? = null

				try {
					when (uri.scheme) {
						"file", "content" ->
							document =
                                    PDFDocument.Opener.open(
											context,
											File(uri.path!!))

						else -> {
							// Schemes other than file and content are downloaded in full before
							// opening. The file is deleted on exit or by runPendingActions().
							tempFile = File.createTempFile("tmp", ".pdf", context.cacheDir)
							tempFile.deleteOnExit()
							tempFile.outputStream().use { outputStream ->
								// Content that is not a stream leaves the temporary file empty
								(URL(uri.toString()).content as? InputStream)
										?.use { inputStream -> inputStream.copyTo(outputStream) }
							}

							document =
                                    PDFDocument.Opener.open(
											context,
											tempFile)
						}
					}

				} catch (e: CancellationException) {
					// Lets cancellation end the coroutine instead of being logged as a load
					// failure.
					throw e
				} catch (e: Throwable) {
					// Any other failure leaves the document null, which leads to the toast and
					// teardown branch below.
					Log.w(TAG, e.message ?: e.javaClass.name)
				}

				Pair(tempFile, document)
			}

			val (tempFile, document) = pdf
			if (tempFile != null)
				// The file is kept even if opening failed, so teardown can delete it.
				this@PDFPlayer.tempFile = tempFile

			progressBar.visibility = View.GONE

			if (document != null) {
				super.update()

				val page = HotspotPage(false, 0, -1, 0, 0)
                // If page 0 cannot be opened, the document is closed and no view or size hint
                // appears, without a toast.
                if (document.openPage(pageIndex = 0, page)) {
					this@PDFPlayer.document = document

					pdfView =
                            PageSurfaceView(context, null, page, false)
                                    .apply {
                                        this.setZOrderMediaOverlay(true)
								// Index 0 puts the page beneath the spinner and close button added
								// in init.
								addView(
										this,
										0,
										FrameLayout.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.MATCH_PARENT))
							}

					if (sizeHintHandlers.isNotEmpty()) {
						// 600 dp in pixels, for example 1200 on a density-2 screen. It is used as
						// a square limit for the crop box size.
						val targetSurfaceSizeLimit = 600 * resources.displayMetrics.density
						val surfaceSize =
								ImageUtils.scaleDimensionsFloat(
										page.cropBoxRect.width().toFloat(),
										page.cropBoxRect.height().toFloat(),
										targetSurfaceSizeLimit,
										targetSurfaceSizeLimit)

						val w = surfaceSize[0].roundToInt()
						val h = surfaceSize[1].roundToInt()

						// A copy, so handlers added or removed later do not change this run. The
						// separate launch defers the calls until after update() returns.
						val handlers = sizeHintHandlers.toList()
						uiScope.launch { handlers.forEach { it(w, h) } }
					}
				} else {
					document.close()
				}
			} else {
				Toast.makeText(context, R.string.error_loading_document, Toast.LENGTH_SHORT)
						.show()

				runPendingActions()
			}
		}
	}

	override fun runPendingActions() {
		// Removes the view before closing the document it renders, then deletes the temp file.
		pdfView?.let { removeView(it) }
		pdfView = null
		document?.close()
		document = null
		tempFile?.delete()

		super.runPendingActions()
	}

	companion object {
		private const val TAG = "PDFPlayer"
	}
}
