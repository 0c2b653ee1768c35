package com.ralralio.cotg.library

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.BitmapUtils
import app.util.ImageUtils
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFPage
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Generates page thumbnails of the PDF file of a given bundle
 */

class ThumbnailService : JobIntentService() {

    companion object {

        // Definition of the one and only bundle state:
        const val STATE_IDLE = 0

        /**
         * Unique job ID for this service.
         */
        private const val JOB_ID = 1282726132

        /**
         * Generates the thumbnails of the bundle
         */
        private const val GENERATE_THUMBS = "ThumbnailService.GENERATE_THUMBS"

        private const val KEY_SRC = "bundleid"
        private const val KEY_DST = "owner"
    }

    /**
     * This belongs to the service instance, so throttling applies only within one running service.
     */
    private var lastBroadcastTime = 0L

    /**
     * Enqueues generation of thumbnails for a bundle.
     */
    object Scheduler {

        fun enqueue(bundleId: String, owner: String) {
            val bundle = BookItem.bookDirectory(bundleId, owner)
            val doneFile = File(bundle, ".ThumbDone")
            // Checking the marker before enqueueing avoids starting a job for a bundle that is
            // already complete. onHandleWork checks again because the marker can appear between
            // enqueue and dispatch.
            if (doneFile.exists()) return
            val intent = Intent(GENERATE_THUMBS)
                    .putExtra(KEY_SRC, bundleId)
                    .putExtra(KEY_DST, owner)
            // Every request uses the same JOB_ID, so requests for several bundles queue on one job
            // and are handled one after another.
            enqueueWork(Cotg.instance, ThumbnailService::class.java, JOB_ID, intent)

        }
    }

    /**
     * Invoked when one of the requests is dispatched for processing.
     */
    override fun onHandleWork(intent: Intent) {

        when (intent.action) {
            GENERATE_THUMBS -> {
                val bundleId = intent.getStringExtra(KEY_SRC) ?: return
                // A request without a bundle id is dropped. A missing owner falls back to an empty
                // string.
                val owner = intent.getStringExtra(KEY_DST) ?: ""

                // Check if the thumbnails were already generated for this bundle
                val bundle = BookItem.bookDirectory(bundleId, owner)
                val doneFile = File(bundle, ".ThumbDone")
                if (doneFile.exists()) return

                // Prepare the folder for the thumbnails, which may remain from an interrupted run
                val thumbFolder = File(bundle, "__thumb")
                // mkdirs() returns false when the folder already exists, so the isDirectory()
                // check accepts a folder left by an interrupted run. The job stops only if the
                // path cannot be a directory.
                if (!thumbFolder.mkdirs() && !thumbFolder.isDirectory) {
                    Log.e("ThumbnailService", "Cannot create folder for thumbnails")
                    return
                }

                try {
                    // Open the PDF file
                    val cotg = Cotg.instance
                    val pdf = BookItem.bookFile(1, bundleId, owner)
                    PDFDocument.Opener.open(cotg, pdf).use { document ->
                        // Loop through all its pages
                        for (i in 0 until document.pageCount) {
                            // Thumbnail file name
                            val thumbFile = File(thumbFolder, String.format(Locale.US, "page_%05d.jpg", i))
                            // Pages whose file already exists are skipped, so a rerun resumes
                            // where an interrupted run stopped instead of rendering every page
                            // again.
                            if (thumbFile.exists()) // This thumbnail was already generated
                                continue
                            // Open the page
                            PDFPage().use { page ->
                                if (!document.openPage(i, page)) return
                                // Position the page looking at its crop box, scaled to a defined size
                                val crop = page.cropBoxRect
                                // The page is fitted to a 288 by 384 box from its crop box size.
                                val dims = ImageUtils.scaleDimensions(crop.width(), crop.height(), 288, 384)
                                // Render it
                                val thumb = page.render(cotg, dims.width, dims.height)
                                // A failed save ends the job without writing ".ThumbDone", so the
                                // next enqueue retries from this page.
                                val done: Boolean = try {
                                    // Compress the rendered page to a JPEG file
                                    BitmapUtils.saveJpeg(thumb, thumbFile, 50)
                                } catch (e: Throwable) {
                                    Log.w("ThumbnailService", e.message ?: e.javaClass.name)
                                    false
                                } finally {
                                    // The bitmap is recycled in finally, so its memory is released
                                    // even when saving throws.
                                    thumb.recycle()
                                }
                                if (!done) return
                                // Delayed broadcast of bundle state if still busy
                                broadcastUpdate(bundleId, false)
                            }
                        }
                    }
                    // Mark the process as completed
                    try {
                        // If the marker cannot be created, the failure is only logged. The final
                        // broadcast is still sent, and a later run finds every page file and only
                        // retries the marker.
                        doneFile.createNewFile()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the Throwable catch below does not swallow
                        // it.
                        throw e
                    } catch (e: Throwable) {
                        Log.w("ThumbnailService", e.message ?: e.javaClass.name)
                    }
                    broadcastUpdate(bundleId, true)
                } catch (e: CancellationException) {
                    // Same as above: cancellation must propagate rather than be logged as a
                    // failure.
                    throw e
                } catch (e: Throwable) {
                    Log.w("ThumbnailService", e.message ?: e.javaClass.name)
                    return
                }
            }
        }
    }

    private fun broadcastUpdate(bundleId: String, force: Boolean) {
        val now = SystemClock.uptimeMillis()
        // Progress broadcasts go out at most once per second unless forced. For example, pages
        // saved every 300 ms produce roughly one broadcast every four pages, and the final forced
        // one is always sent.
        if (force || Math.abs(now - lastBroadcastTime) > 1000) {
            // Receivers listen for this action and read the bundle id under KEY_SRC.
            val notificationIntent = Intent("Updated.ThumbService")
            notificationIntent.putExtra(KEY_SRC, bundleId)
            LocalBroadcastManager.getInstance(this@ThumbnailService).sendBroadcast(notificationIntent)
            lastBroadcastTime = now
        }
    }
}
