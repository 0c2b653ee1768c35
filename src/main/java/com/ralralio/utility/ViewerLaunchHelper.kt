package com.ralralio.utility

import android.net.Uri
import app.util.BaseActivity
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoHelper
import com.ralralio.cotg.repository.RepoSync
import com.objectiflune.captureonthego.R
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper class for opening documents from external apps and from a
 * [BaseActivity].
 */
class ViewerLaunchHelper
/**
 * readOnly is passed to every viewer intent this helper creates.
 */
constructor(
    private val context: BaseActivity,
    private val profile: ConnectionConfig,
    private val readOnly: Boolean,

    // If not null, the listener to notify when a title is being downloaded.
    private val titleListener: ((title: String) -> Unit)?
) {
    /** Launches the viewer application for the given URI.
     * @param uri The URI for referencing the document to open
     * @return The list of book items referenced by the URI
     * @throws IllegalArgumentException If the URI format is not recognized
     * @throws FileNotFoundException If the book cannot be found in the selected library
     */
    suspend fun handleOpenDocumentRequest(uri: Uri): List<BookItem> {

        // If this is one of the URIs that we support...
        if (uri.scheme in Cotg.instance.customSchemes && uri.host == Cotg.instance.customHostOpenForm) {

            // If this is the bundle id...
            val bundleId = uri.lastPathSegment
            // A non-empty last path segment takes precedence, so the title and match parameters
            // are then ignored.
            if (!bundleId.isNullOrEmpty()) {

                // Open the book with that bundle.
                return listOf(openSingleDocument(bundleId))
            }

            // If this is a title to search for...
            else {
                val title = uri.getQueryParameter("title")
                // Only the exact value "text" selects the title lookup below. A missing or
                // different value runs the general search.
                val flags = uri.getQueryParameter("match")
                // A title of only whitespace is rejected and falls through to the exception.
                if (!title.isNullOrBlank()) {

                    // Sync the library and download books with that title.
                    return syncThenOpenDocumentWithTitle(
                        title,
                        flags == "text"
                    )
                }
            }
        }
        // Reached for a wrong scheme or host, or when there is neither a bundle id nor a non-blank
        // title.
        throw IllegalArgumentException("Invalid URI: ${uri}")
    }

    /**
     * Makes sure the given item is installed, and if so launches the viewer application for it.
     * @param bookItem The book item to open.
     * @throws FileNotFoundException If the book cannot be installed.
     */
    private suspend fun installAndOpenDocument(bookItem: BookItem) {

        // If we're not installed, do that now.
        if (bookItem.installed == null) {
            // The listener fires only when a download is needed, before it starts. Installed items
            // open without notifying it.
            titleListener?.invoke(bookItem.title)
            // A null result is reported as FileNotFoundException naming the title. On success the
            // viewer is opened from the returned article's fields, not from bookItem.
            val article =
                LibraryService.downloadAndInstallBook(
                    context,
                    source = LogSource.EXTERNAL,
                    bookItem = bookItem,
                    profile,
                    false,
                    false,
                    false
                ) ?: throw FileNotFoundException(
                    context.getString(
                        R.string.error_download_book, bookItem.title,
                        context.getString(R.string.error_loading_document)
                    )
                )

            // Open the book.
            context.startActivity(
                Cotg.instance.createViewerIntent(
                    article.bundleId, article.user, article.title, article.format,
                    readOnly
                )
            )
        } else {

            // Open the book.
            context.startActivity(
                Cotg.instance.createViewerIntent(
                    bookItem.bundleId, bookItem.user, bookItem.title, bookItem.format,
                    readOnly
                )
            )
        }
    }

    /**
     * Launches the viewer application for all articles with the given title.
     * @param text The article title to match
     * @param matchFullTitle If true, match the full title; else run a title search
     * @param nullMessage Message to throw in the exception if not found.
     * @return Either a list of matching articles or an empty list
     * @throws FileNotFoundException If no articles were found matching the title
     */
    private suspend fun openDocumentWithTitle(
        text: String,
        matchFullTitle: Boolean,
        nullMessage: String?
    ): List<BookItem> {

        // Load all articles with a matching title.
        val items = withContext(Dispatchers.IO) {
            // The lookup runs on the IO dispatcher, off the caller's thread.
            with(ContentHelper) {
                if (matchFullTitle) {
                    searchBookItemsByTitle(
                        user = profile.user ?: "",
                        title = text,
                        acquiredOnly = false
                    )
                } else {
                    getBookItemList(
                        user = profile.user ?: "",
                        acquiredOnly = false,
                        docType = 0,
                        searchString = text,
                        sortFeatured = true,
                        searchColumns = listOf("SearchTitle")
                    )
                }
            }
        }

        // If no article was found...
        if (items.isEmpty()) {
            // After a failed sync, its message replaces the standard not-found text, so the sync
            // error is what gets reported.
            throw FileNotFoundException(
                nullMessage ?: context.getString(R.string.document_not_found, text)
            )
        }

        // If only one article was loaded, open it immediately.
        else if (items.size == 1)
            // Two or more matches open nothing here; the caller gets the whole list and decides.
            // Past the empty check, the list returned is never empty.
            installAndOpenDocument(items.first())
        return items
    }

    /**
     * Installs the document with the given bundle id if needed and launches the viewer for it.
     */
    private suspend fun openSingleDocument(bundleId: String): BookItem {

        // Install and open the specified article.
        val bookItem =
            RepoHelper.getOrInstallDocument(
                context,
                logSource = LogSource.EXTERNAL,
                profile,
                bundleId,
                titleListener,
                fragment = context
            )

        // Open the book.
        context.startActivity(
            Cotg.instance.createViewerIntent(
                bundleId,
                bookItem.user,
                bookItem.title,
                bookItem.format,
                readOnly
            )
        )
        // Exactly one item is returned, so the caller's list has a single entry.
        return bookItem
    }

    /** Synchronizes the library then launches the viewer application for all articles with the given title.
     * @param title The article title to match
     * @param fullText If true, match the full title; else run a title search
     * @return Either a list of matching articles or an empty list
     * @throws FileNotFoundException If no articles were found matching the title
     */
    private suspend fun syncThenOpenDocumentWithTitle(
        title: String,
        fullText: Boolean
    ): List<BookItem> {

        // Sync our repository before reading it. The results are not used; a failure only
        // supplies the message reported if nothing is found.
        val syncError = try {
            // The sync finishes before the repository is read, so the search sees its results.
            RepoSync.syncRepository(
                profile,
                prompt = false,
                process = null
            )
            null
        } catch (ce: Throwable) {
            // Any sync failure becomes a message here, with a fixed fallback when it has none. The
            // local search below still runs, and this message is only used if nothing matches.
            ce.localizedMessage ?: "Unknown error"
        }

        // Continue with the search and download.
        return openDocumentWithTitle(title, fullText, syncError)
    }
}
