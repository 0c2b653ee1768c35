/*
 * Returns the installed BookItem for a bundle, installing it first when needed. It looks up the
 * local item for the profile's user and otherwise fetches remote info through Apollo. It then
 * reports the title through downloadStarted on uiScope and hands the work to LibraryService,
 * turning a null result into FileNotFoundException.
 */
package com.ralralio.cotg.repository

import android.content.Context
import app.util.ConnectionConfig
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.remote.Apollo
import com.objectiflune.captureonthego.R
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun installDocument(context: Context, logSource: LogSource, profile: ConnectionConfig, bundleId: String, downloadStarted: ((String) -> Unit)?, uiScope: CoroutineScope): BookItem {
    val user = profile.user ?: throw Exception("Invalid login")
    val existing = ContentHelper.findBookItemByBundle(bundleId, user)
    // An item that is already installed returns at once, with no network call.
    if (existing?.installed != null) return existing
    val bookItem = existing ?: run {
        val bundleIds = listOf(bundleId)
        val remote = RepoSync.fetchRemoteInfo(Apollo(profile), bundleIds)
        // Only the first remote result is used, and an empty list means the bundle was not found.
        remote.firstOrNull() ?: throw FileNotFoundException(context.getString(R.string.document_not_found, bundleId))
    }
    downloadStarted?.let { started -> uiScope.launch { started(bookItem.title) } }
    return LibraryService.downloadAndInstallBook(context, logSource, bookItem, profile, false, false, false)
        ?: throw FileNotFoundException(context.getString(R.string.error_download_book, bookItem.title, "Unknown error"))
}
