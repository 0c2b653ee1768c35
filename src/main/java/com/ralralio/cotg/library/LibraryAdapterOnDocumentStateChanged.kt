/*
 * Starts library auto-clean when a changed document's expiry date has already passed. A missing
 * item or expiry does nothing.
 */
package com.ralralio.cotg.library

import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.ContentHelper
import java.util.Date

internal fun LibraryAdapter.onDocumentStateChanged(itemId: Long) {
    ContentHelper.findBookItemById(itemId, profile.user ?: "")?.expired?.also { expired ->
        if (expired.before(Date())) {
            LibraryService.startAutoClean(LogSource.SERVER_REQUEST)
        }
    }
}
