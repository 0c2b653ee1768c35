/*
 * Suspends while fetching the small cover bitmap for a row and shows it, or a format-based
 * fallback drawable when there is no cover. For format 3 it then picks an emblem: the template
 * emblem for type 1, otherwise one chosen by fill status. Cancellation is rethrown so the
 * coroutine stops normally. Any other failure is logged and swallowed, leaving the icon as it was.
 */
package com.ralralio.cotg.library

import android.util.Log
import com.ralralio.cotg.repository.BookItem
import com.ralralio.utility.EmblemableImageView
import com.objectiflune.captureonthego.R
import java.util.concurrent.CancellationException

internal suspend fun LibraryItemViewHolder.loadBookIcon(
    item: BookItem,
    bookIcon: EmblemableImageView,
    docFormat: Int,
    docType: Int,
    docStatus: Int
) {
    try {
        val resolution = BookCoverPage.Resolution.SMALL
        val file = item.file
        val formatName = item.format
        val bmp = BookCoverPage.getCoverImage(file, formatName, resolution)
        if (bmp != null) {
            bookIcon.setImageBitmap(bmp)
        } else {
            // Format 1 gets the PDF image; every other format gets the HTML form image.
            val resid = when (docFormat) {
                1 -> R.drawable.pdf_document_small
                else -> R.drawable.html_form_small
            }
            bookIcon.setImageResource(resid)
        }
        // Only format 3 carries an emblem: template, or one per fill status
        val emblemId =
            if (docFormat == 3) {
                if (docType == 1) R.drawable.emblem_template
                else when (docStatus) {
                    1 -> R.drawable.emblem_filled
                    2 -> R.drawable.emblem_attention
                    3 -> R.drawable.emblem_checked
                    4 -> R.drawable.emblem_failed
                    else -> R.drawable.emblem_empty
                }
            } else {
                // Emblem id 0 is passed for every format other than 3.
                0
            }
        bookIcon.setEmblemResource(emblemId)
    } catch (ce: CancellationException) {
        throw ce
    } catch (ex: Throwable) {
        Log.w("LibraryItemViewHolder", ex.message ?: ex.javaClass.name)
    }
}
