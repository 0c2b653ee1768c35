package com.ralralio.cotg.library

import android.graphics.Bitmap
import android.util.Log
import com.ralralio.cotg.Cotg
import com.ralralio.pdfengine.PDFPage
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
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
}
