package com.ralralio.cotg.library

import android.graphics.Bitmap
import android.util.Log
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.pdfengine.PDFPage
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import app.util.BitmapUtils
import app.util.ImageUtils

object BookCoverPage {

    // Cover resolutions, picked by where the cover is shown.
    enum class Resolution { SMALL, MEDIUM }

    fun saveCoverImage(page: PDFPage, file: File) {
        val cotg = Cotg.app
        // Height is 256 dp rounded up to whole pixels and width is two thirds of it. At density 2
        // that gives 512 by 341.
        val height = ceil(256 * cotg.resources.displayMetrics.density).toInt()
        val bounds = page.cropBoxRect
        val width = (height * 2 / 3f).roundToInt()
        val size = ImageUtils.scaleDimensions(bounds.width(), bounds.height(), width, height)
        val bitmap: Bitmap = page.render(cotg, size.width, size.height)
        try {
            BitmapUtils.saveJpeg(bitmap, file, 95)
        } catch (e: Throwable) {
            // A failed save is only logged, so the cover file may be missing or incomplete
            // afterwards.
            Log.w(javaClass.simpleName, e.message ?: e.javaClass.name)
        } finally {
            // Recycled in finally, so the rendered pixels are released even when saving throws.
            bitmap.recycle()
        }
    }

    /**
     * Loads the cover image, if available.
     * @param bookPath the path to the book folder in library
     * @param bookFormat one of the Library formats
     * @param size specifies the desired resolution, based on UI usage
     * @return the cover Bitmap or null if not present
     */
    suspend fun getCoverImage(bookPath: File, bookFormat: Int, size: BookCoverPage.Resolution): Bitmap? {
        var cover = findCoverFile(bookPath)

        // For format 1, wait up to 3 seconds for a missing cover to appear.
        if (cover == null && bookFormat == 1) {
            // Polls every 500 ms, six times at most, and stops at the first file found.
            for (i in 0 until 6) {
                delay(500)
                cover = findCoverFile(bookPath)
                if (cover != null) {
                    break
                }
            }
        }
        if (cover != null) {
            try {
                val resources = Cotg.app.resources
                // Any size other than SMALL uses the big cover height. The same value bounds both
                // sides.
                val pixelSize = when (size) {
                    BookCoverPage.Resolution.SMALL -> resources.getDimensionPixelSize(R.dimen.lib_small_cover_size)
                    else -> resources.getDimensionPixelSize(R.dimen.big_cover_height)
                }
                return ImageUtils.decodeSampledFile(
                    cover.absolutePath,
                    pixelSize,
                    pixelSize
                )
            } catch (e: CancellationException) {
                // Cancellation must propagate to the caller rather than be logged and turned into a
                // null result.
                throw e
            } catch (e: Throwable) {
                Log.w("BookCoverPage", e.message ?: e.javaClass.name)
            }
        }
        // Also reached when decoding failed, so callers cannot tell a missing cover from a broken one.
        return null
    }

    /**
     * The name without an extension is checked first, so it wins when both files exist.
     */
    private fun findCoverFile(bookPath: File): File? {
        return File(bookPath, "__cover").takeIf(File::exists)
            ?: File(bookPath, "__cover.png").takeIf(File::exists)
    }
}
