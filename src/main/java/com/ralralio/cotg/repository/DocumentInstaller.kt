package com.ralralio.cotg.repository

import android.net.Uri
import android.util.Log
import app.cache.DownloadResult
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.BookCoverPage
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.store.HtmlResourceCache
import com.ralralio.pdfengine.PDFDocument
import com.ralralio.pdfengine.PDFPage
import com.ralralio.utility.copyContentTo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

object DocumentInstaller {

    /**
     * Read from assets once, on first use. The static helper is inlined, and the other two scripts
     * are loaded from the asset folder.
     */
    val SCRIPT_INCLUDES: String by lazy {
        InputStreamReader(Cotg.app.assets.open("www/ralralio_helper_static.js"), Charsets.UTF_8).buffered().use {
            it.readText()
        }.let { "<script>$it</script>\n" } +
            "<script src=\"file:///android_asset/www/ralralio_helper.js\"></script>\n" +
            "<script src=\"file:///android_asset/www/cordova.js\"></script>\n"
    }

    class ConcurrentInstallException(message: String) : RuntimeException(message)

    /**
     * Bundle IDs with an install in progress. Access is always synchronized on the set itself.
     */
    private val activeInstalls = HashSet<String>()

    /** Inserts [insert] after the first opening tag matching [tag] in the given [file].
     * Returns true if an insert operation was executed or false otherwise.
     */
    fun insertAfterTag(file: File, tag: String, insert: String): Boolean {
        /**
         * Uppercased because input bytes are folded to uppercase before comparison. For "head" the
         * sequence is "<HEAD".
         */
        val tagSequence = "<${tag.uppercase(Locale.ROOT)}".toByteArray()
        val outFile = File(file.absolutePath + ".tmp")
        var inserted = false
        try {
            FileInputStream(file).use { input ->
                BufferedOutputStream(FileOutputStream(outFile)).use { output ->
                    val buf = ByteArray(8192)
                    var seqPos = 0
                    while (true) {
                        val readSize = input.read(buf)
                        if (readSize <= 0) {
                            break
                        }
                        if (inserted) {
                            output.write(buf, 0, readSize)
                        } else {
                            for (i in 0 until readSize) {
                                val c = buf[i]
                                // Each byte is written before it is examined, so the closing '>'
                                // is already in the output when the insert text follows it.
                                output.write(c.toInt())
                                // Translate lowercase to uppercase.
                                val uc = if (c >= 96) (c - 32).toByte() else c
                                // After the uppercased tag prefix has matched, every following
                                // byte up to the first '>' is accepted, so attributes such as
                                // <html lang=...> are passed over.
                                if (seqPos == tagSequence.size) {
                                    // We matched enough uppercase letters. Find end of tag.
                                    if (uc == 62.toByte() /* > */) {
                                        // We found the end of tag. Insert new text here and
                                        // copy the current buffer until the end directly;
                                        // the rest of the file is copied unchanged.
                                        output.write(insert.toByteArray())
                                        // Copies the rest of the current buffer. Later reads are
                                        // copied unchanged because inserted is now true.
                                        if (i < readSize - 1) {
                                            output.write(buf, i + 1, readSize - i - 1)
                                        }
                                        inserted = true
                                        break
                                    }
                                    // If the tag was longer, like <html lang=...> then
                                    // this check will not harm.
                                } else if (uc == tagSequence[seqPos]) {
                                    // Current buffered letter matches the next byte in our
                                    // sequence. Great, so start matching the next one.
                                    ++seqPos
                                } else {
                                    // Start match from beginning.
                                    seqPos = 0
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation is not swallowed. Other errors
            // are logged and the modified file is discarded.
            throw e
        } catch (t: Throwable) {
            Log.w("Installer", t.message ?: t.javaClass.name)
            inserted = false
        }
        if (inserted) {
            // Replace original with modified file.
            if (!file.delete()) {
                Log.w("Installer", "Cannot delete file ${file.absolutePath}")
            }
            // The result now reflects whether the modified file actually took the original's
            // place.
            inserted = outFile.renameTo(file)
        }
        /**
         * The temporary file is removed whenever it did not replace the original.
         */
        if (!inserted) {
            outFile.delete()
        }
        return inserted
    }

    /** Downloads and places the cover image for the given book `b`,
     * on the condition that there's no cover image cached already. */
    private suspend fun deployCoverImage(b: BookItemDetails, config: ConnectionConfig) {
        try {
            val url = b.coverUrl
            if (!url.isNullOrEmpty()) {
                // If a cover URL is provided attempt to download it.
                val dst = File(b.file, "__cover")
                // A cached copy is used without any network access.
                if (CoverImage.copyCachedTo(dst, url)) {
                    return
                }
                val cxt = Cotg.app
                val downloaded = try {
                    // Characters in the second argument stay unescaped, keeping the URL structure
                    // and existing %-escapes intact. A space becomes %20.
                    copyContentTo(cxt, Uri.parse(Uri.encode(url, "@#&=+,:?/%")), dst)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Log.w("Installer", t.message ?: t.javaClass.name)
                    null
                }
                if (downloaded != null) {
                    return
                }
                val apollo = Apollo(config)
                val response = apollo.getBookParticularInfo(b.bundleId, listOf("coverurl"))
                val newUrl = response["coverurl"] as? String
                if (newUrl != null && newUrl != url && b.rowId != 0L) {
                    // Update reference in the database, on the condition that we got a
                    // different URL and that the book was added to the collection before.
                    ContentHelper.updateBookItemFields(b.rowId, "CoverURL", newUrl)
                    copyContentTo(cxt, Uri.parse(Uri.encode(newUrl, "@#&=+,:?/%")), dst)
                }
                // Once a cover URL is given, the first PDF page is never used as a fallback, even
                // if every download failed.
                return
            }
            if (b.format == 1) {
                // If no cover URL is given, then create one from the first page. Only works for PDF.
                PDFDocument.Opener.open(Cotg.app, BookItem.bookFile(b.format, b.bundleId, b.user)).use { doc ->
                    PDFPage().use { page ->
                        if (doc.openPage(0, page)) {
                            BookCoverPage.saveCoverImage(page, File(b.file, "__cover"))
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Errors while deploying the cover image are ignored.
        }
    }

    /** Installs the given [de] to the collection by copying the downloaded
     * file and its resources into the book's directory, modifying them if
     * necessary. Returns the inserted [BookItem] or throws if the operation
     * has failed.
     */
    suspend fun install(de: DownloadResult, config: ConnectionConfig): BookItem {
        val b = de.bookItem
        // Rejected before the bundle ID is claimed, so nothing needs releasing.
        if (b.format == 0) {
            throw IllegalArgumentException("Unknown file format: ${b.format}")
        }
        // A second install of the same bundle fails fast instead of clearing a directory another
        // install is still writing.
        synchronized(activeInstalls) {
            if (activeInstalls.contains(b.bundleId)) {
                throw ConcurrentInstallException("Concurrent install: ${b.bundleId}")
            }
            activeInstalls.add(b.bundleId)
        }
        try {
            val directory = b.file
            // Old files from an earlier install are removed so they cannot mix with the new
            // content.
            if (directory.exists()) {
                // Clear the target directory if it exists.
                directory.deleteRecursively()
            }
            directory.mkdirs()
            val newItem = BookItemDetails.BookItemDetailsDraft(b)
            val fileName = when (b.format) {
                1 -> "document.pdf"
                3 -> "form.html"
                else -> {
                    Log.w("BookItem", "Unknown format")
                    "unknown"
                }
            }
            val targetFile = File(directory, fileName)
            de.outputFile.copyTo(targetFile)
            try {
                HtmlResourceCache.exportCache(directory, de.resources)
            } catch (t: Throwable) {
                // A partly exported directory is removed before the error propagates.
                directory.deleteRecursively()
                throw t
            }
            // Additional processing after files are copied.
            if (b.format == 3) {
                // If neither a head nor an html tag exists, the second result is ignored and the
                // form is saved without the scripts.
                if (!insertAfterTag(targetFile, "head", SCRIPT_INCLUDES)) {
                    // If there is no head tag then insert a new one right after the html tag.
                    insertAfterTag(targetFile, "html", "<head>" + SCRIPT_INCLUDES + "</head>\n")
                }
            } else if (b.format == 1) {
                // A page count of 0 is treated as unknown. If recounting fails it stays 0.
                if (b.pageCount == 0) {
                    // Recount number of pages in the document.
                    try {
                        PDFDocument.Opener.open(Cotg.app, targetFile).use { doc ->
                            newItem.pageCount = doc.pageCount
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Log.w("Installer", t.message ?: t.javaClass.name)
                    }
                }
            }
            // Add the new book-item to the database, effectively adding it to the library.
            newItem.installed = Date()
            val addedItem = ContentHelper.saveItem(BookItemDetails(newItem))
            if (addedItem != null) {
                // Runs after saving so the item has a row ID for any cover URL update. Cover
                // errors never fail the install.
                deployCoverImage(addedItem, config)
                return addedItem
            }
            // Reached only when saving returned null.
            throw IOException("Cannot add book to collection")
        } finally {
            // Always releases the bundle ID, whether the install succeeded or threw.
            synchronized(activeInstalls) {
                activeInstalls.remove(b.bundleId)
            }
        }
    }

    /**
     * Installs a new blank form titled [title] from the installed [template]: a copy of its files
     * and details under a new bundle ID, living for the template's child lifespan (0: no expiry).
     */
    fun installFromTemplate(template: BookItem, title: String): BookItem? {
        val draft = BookItemDetails.BookItemDetailsDraft(ContentHelper.findBookItemById(template.rowId, template.user) ?: return null)
        draft.apply {
            rowId = 0; bundleId = UUID.randomUUID().toString(); docType = 0; this.title = title; synced = null
            installed = Date(); status = 0; statusTime = null; statusComment = null; lifespan = childLifespan
            expired = if (lifespan > 0) Date(System.currentTimeMillis() + lifespan * 1000) else null
        }
        template.file.copyRecursively(BookItem.bookDirectory(draft.bundleId, draft.user))
        return ContentHelper.saveItem(BookItemDetails(draft))
    }
}
