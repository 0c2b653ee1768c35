/*
 * Runs the library's background jobs on a JobIntentService worker: downloading and installing a
 * book, removing one or several books, removing expired books and pruning old cached web
 * resources. The companion's start and request functions build an Intent with an action string and
 * extras and enqueue it. onHandleWork then dispatches on that action. Download progress is shared
 * through downloadStates, keyed by bundle id. startDownloadAndInstall creates or reuses an entry
 * before the job runs, downloadAndInstallBook feeds it while downloading, and the finally block
 * closes and removes it. Results reach the UI as local broadcasts carrying one book or a list of
 * books.
 */
package com.ralralio.cotg.library

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat.Builder as NotificationBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.cache.DownloadResult
import app.common.CoroutineHelpers
import app.util.ConnectionConfig
import kotlinx.coroutines.CoroutineName
import app.util.MutableInt
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.NotificationCenter
import com.ralralio.cotg.formsubmit.FormSubmitter
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.DocumentInstaller
import com.ralralio.cotg.store.DocumentDownloader
import com.ralralio.cotg.store.HtmlResourceCache
import com.objectiflune.captureonthego.R
import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.common.exceptionReporter

/**
 * Background work for the library: book downloads/installs, single/bulk removal, automatic
 * cleanup of expired books and cleanup of old cached resources. Work is dispatched via [JobIntentService].
 */
class LibraryService : JobIntentService() {

  /**
   * Runs on the JobIntentService worker thread, and the job counts as finished when this returns.
   * The connection profile is reloaded for every job, so a user change between enqueue and
   * execution is picked up.
   */
  override fun onHandleWork(intent: Intent) {
    val profile = ConnectionConfig.load()
    // An unknown or missing source code falls back to LogSource.NA. The missing extra is read as
    // 0, so it also goes through this lookup.
    val source = LogSource[intent.getIntExtra("source", 0)] ?: LogSource.NA
    when (intent.action) {
      ACTION_REMOVE_BOOK -> {
        val profileUser = profile.user ?: ""
        val singleBook = intent.getParcelableExtra<BookItem>("bookItem")
        if (singleBook != null) {
          try {
            removeBook(this, singleBook, profileUser, source)
            // A removal is announced under the installed-book event action. Receivers tell install
            // from removal by the book's current state, not by the action.
            broadcastBookEvent(this, ACTION_BOOK_INSTALLED, singleBook)
          } catch (err: CancellationException) {
            throw err
          } catch (err: Throwable) {
            Log.w("LibraryService", err.message ?: err.javaClass.name)
          }
        } else {
          // This branch runs only when no single book was sent. Each book is deleted on its own,
          // so one failure does not stop the rest, and only books that succeeded are broadcast.
          val bookList = intent.getParcelableArrayListExtra<BookItem>("bookItems")
          if (bookList != null) {
            val removed = ArrayList<BookItem>(bookList.size)
            for (book in bookList) {
              try {
                ContentHelper.deleteInstallState(book)
                deleteBookFiles(this, book)
                removed.add(book)
                // A book with an empty user is logged under the profile's user instead. For
                // example, a book user of "" and a profile user of "ann" gives "ann".
                val effectiveUser = book.user.takeIf { it.isNotEmpty() } ?: profileUser
                OperationLogs.logSuccess(source = source, action = LogAction.DELETE, context = book.title, user = effectiveUser)
              } catch (err: Throwable) {
                val effectiveUser = book.user.takeIf { it.isNotEmpty() } ?: profileUser
                OperationLogs.logError(source = source, action = LogAction.DELETE, context = book.title, user = effectiveUser, level = err.localizedMessage ?: "")
                // The error is logged before rethrowing, so a cancelled removal still leaves a
                // DELETE error entry.
                if (err is CancellationException) throw err
                Log.w("LibraryService", err.message ?: err.javaClass.name)
              }
            }
            broadcastBooksInstalled(this, removed)
          }
        }
      }
      ACTION_DOWNLOAD_INSTALL -> {
        // A missing book item ends the job quietly. No download state is touched in that case.
        val bookItem = intent.getParcelableExtra<BookItem>("bookItem") ?: return
        // Without a profile user the download is dropped, and its progress state is closed.
        if (profile.user == null) {
          downloadStates.remove(bookItem.bundleId)?.markComplete(bookItem.bundleId)
          return
        }
        val newOnly = intent.getBooleanExtra("newOnly", true)
        // runBlocking keeps the worker thread busy until the install finishes. Returning earlier
        // would let JobIntentService treat the work as done while the coroutine was still running.
        runBlocking {
          try {
            downloadAndInstallBook(
              context = this@LibraryService,
              source = source,
              bookItem = bookItem,
              profile = profile,
              newOnly = newOnly,
              notifyErrorAndSuccess = true,
              allowAutoOpen = true
            )
          } catch (err: CancellationException) {
            throw err
          } catch (err: Throwable) {
            Log.w("LibraryService", err.message ?: err.javaClass.name)
          }
        }
      }
      ACTION_AUTO_CLEAN -> {
        val profileUser = profile.user ?: ""
        val allBooks = ArrayList<BookItem>()
        try {
          // The expiry filter compares the Expired column against the current time in seconds. A
          // failed query leaves allBooks empty, and the rest of the branch then removes and
          // broadcasts nothing.
          val query = ContentHelper.buildSourceQuery(
            null,
            true,
            false
          )
          val expiredCondition = ContentHelper.DatabaseHelper.readableDatabase.query(
            query,
            BookItem.columnNames,
            "Expired < ?",
            arrayOf((System.currentTimeMillis() / 1000).toString()),
            null, null, null
          )
          expiredCondition?.use { c ->
            allBooks.ensureCapacity(c.count)
            while (c.moveToNext())
              allBooks.add(BookItem(c, MutableInt()))
          }
        } catch (err: CancellationException) {
          throw err
        } catch (err: Throwable) {
          exceptionReporter?.invoke(err)
          Log.w("ContentHelper", err.message ?: err.javaClass.name)
        }

        // skip books whose status is 2 or 4
        val filteredList = ArrayList<BookItem>()
        // Books whose status is 2 or 4 are left in place even when they have expired.
        for (item in allBooks) {
          if (item.status != 2 && item.status != 4) {
            filteredList.add(item)
          }
        }
        val removedList = ArrayList<BookItem>(filteredList.size)
        for (book in filteredList) {
          try {
            // A book owned by the current user, or with no owner, is skipped while its bundle id
            // is listed in pendingBundles. Books of other users are removed without that check.
            if (book.user.isEmpty() || book.user == profileUser) {
              // this is the books' own user, or user information is missing
              val pending = Cotg.instance.pendingBundles
              if (!pending.containsKey(book.bundleId)) {
                LibraryService.removeBook(this, book, profileUser, source)
                removedList.add(book)
              }
            } else {
              LibraryService.removeBook(this, book, profileUser, source)
              removedList.add(book)
            }
          } catch (err: CancellationException) {
            throw err
          } catch (err: Throwable) {
            Log.w("LibraryService", err.message ?: err.javaClass.name)
          }
        }
        // When nothing was removed, this sends no broadcast at all.
        broadcastBooksInstalled(this, removedList)
      }
      ACTION_FRESH_CACHE -> {
        try {
          val urlsToDelete = ArrayList<Pair<Long, String>>()
          val projection = arrayOf("_id", "ResourceURL")
          // Thirty days in seconds, the unit LastUse is stored in.
          val whereClause = "LastUse < ${System.currentTimeMillis() / 1000 - 30 * 24 * 3600L}"
          // The cut-off is now minus 2,592,000 seconds. For example, a current time of
          // 1,700,000,000 s selects rows with LastUse below 1,697,408,000.
          val cursor = HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase.query(
            "ResourceCache",
            projection,
            whereClause, null, null, null, null
          )
          cursor?.use { c ->
            urlsToDelete.ensureCapacity(c.count)
            while (c.moveToNext()) {
              val id = c.getLong(0)
              val url = c.getString(1)
              urlsToDelete.add(Pair(id, url))
            }
          }

          // Row ids and cache files are collected first, so the cursor is closed before the rows
          // are deleted.
          if (urlsToDelete.isNotEmpty()) {
            val idList = ArrayList<String>(urlsToDelete.size)
            val filesToDelete = ArrayList<File>(urlsToDelete.size)
            // Each cache file path is derived from the row's URL. The files are removed by path
            // and do not depend on the database rows.
            for ((rowId, rowUrl) in urlsToDelete) {
              idList.add(rowId.toString())
              filesToDelete.add(HtmlResourceCache.cacheFileFor(rowUrl))
            }

            // A failed DELETE is only reported. The files below are still removed, so rows can
            // outlive their files.
            try {
              HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase.execSQL(
                "DELETE FROM ResourceCache WHERE _id" + idList.joinToString(prefix = " IN (", postfix = ")")
              )
            } catch (err: CancellationException) {
              throw err
            } catch (err: Throwable) {
              exceptionReporter?.invoke(err)
              Log.w("HtmlResourceCache", err.message ?: err.javaClass.name)
            }

            filesToDelete.forEach { it.delete() }
          }
        } catch (err: CancellationException) {
          throw err
        } catch (err: Throwable) {
          exceptionReporter?.invoke(err)
          Log.w("HtmlResourceCache", err.message ?: err.javaClass.name)
        }
      }

      else -> {}
    }
  }

  companion object {

    /**
     * Tracks progress of the book as it downloads, so that observers can follow the download progress even if they
     * browse away from catalog while the download isn't yet completed. Progress stays at 99% at most until the
     * download is marked complete.
     */
    class DownloadState {
      /**
       * Progress values are -1 before start, 0 to 99 while downloading and 100 only after
       * markComplete.
       */
      var progress = -1 // -1 means not started
      var cancelled = false
      /**
       * A listener returns false to be dropped on the next progress update. The queue is
       * concurrent because listeners are added from callers while the worker iterates over it.
       */
      val listeners = ConcurrentLinkedQueue<(String, Int) -> Boolean>()

      /** Update progress according to [percent] and notify all listeners. Returns true if download shouldn't be cancelled. */
      fun notifyDownloadProgress(bundleId: String, percent: Int): Boolean {
        // Once cancelled is set, every later update returns false. The downloader uses that result
        // as its signal to stop, and no listener is called.
        if (cancelled) {
          return false
        } else {
          // The value is capped at 99, so a downloader reporting 100 shows 99 until markComplete
          // runs.
          progress = Math.min(percent, 99)
          val removeList = ArrayList<(String, Int) -> Boolean>()
          for (listener in listeners) {
            if (!listener(bundleId, progress)) {
              removeList.add(listener)
            }
          }
          // No need to keep a listener that is now gone
          if (removeList.isNotEmpty()) {
            // Removal happens after iteration, matched by listener reference.
            listeners.removeAll(removeList.toSet())
          }
        }
        return true
      }

      /**
       * Sets progress to 100 and calls every listener, ignoring their return values, whether the
       * download succeeded or not.
       */
      fun markComplete(bundleId: String) {
        progress = 100
        for (l in listeners) {
          l(bundleId, progress)
        }
      }
    }

    /**
     * Holds one entry per bundle id while that download is queued or running. Entries are created
     * with putIfAbsent, so concurrent callers end up sharing a single state.
     */
    val downloadStates = ConcurrentHashMap<String, DownloadState>()

    // Bundle keys
    private const val KEY_BOOK_ITEM = "bookItem"
    private const val KEY_BOOK_ITEMS = "bookItems"
    private const val KEY_NEW_ONLY = "newOnly"
    private const val KEY_SOURCE = "source"

    // Action identifiers
    private const val ACTION_DOWNLOAD_INSTALL = "DownloadInstall.Library"
    private const val ACTION_REMOVE_BOOK = "RemoveBook.Library"
    private const val ACTION_AUTO_CLEAN = "AutoClean.Library"
    private const val ACTION_FRESH_CACHE = "FreshCache.Library"

    // Broadcast event actions
    const val ACTION_BOOK_INSTALLED = "BookInstalled.Library"
    const val ACTION_INSTALL_ERROR = "InstallError.Library"

    /**
     * Every enqueue call uses this id, since JobIntentService expects one job id per service
     * class.
     */
    const val JOB_ID = 1478065365

    /** Deletes all files related to [item]'s book. */
    private fun deleteBookFiles(context: Context, item: BookItem) {
      // Pending form submissions for the book are cancelled before its directory is deleted. After
      // that, both preference stores of the book are cleared.
      val bundleId = item.bundleId
      // cancel pending form submissions
      FormSubmitter.cancelSubmission(bundleId, item.user, false)
      // remove the directory
      BookItem.bookDirectory(bundleId, item.user).deleteRecursively()
      // remove per-book shared-preferences values
      CoroutineHelpers.getBookPrefs(context, bundleId, item.user).edit().clear().apply()
      CoroutineHelpers.getSyncPrefs(context, bundleId, item.user).edit().clear().apply()
    }

    /** Removes [item]'s book completely from device, including its installer entry and files. */
    private fun removeBook(context: Context, item: BookItem, profileUser: String, source: LogSource) {
      // The install record is deleted before the files. The outcome is always logged, using the
      // book's user or else the profile user.
      try {
        ContentHelper.deleteInstallState(item)
        deleteBookFiles(context, item)
        val effectiveUser = item.user.takeIf { it.isNotEmpty() } ?: profileUser
        OperationLogs.logSuccess(source = source, action = LogAction.DELETE, context = item.title, user = effectiveUser)
      } catch (err: Throwable) {
        val effectiveUser = item.user.takeIf { it.isNotEmpty() } ?: profileUser
        OperationLogs.logError(
          source = source, action = LogAction.DELETE, context = item.title,
          user = effectiveUser, level = err.localizedMessage ?: ""
        )
        // The exception is rethrown after logging, so each caller chooses whether to continue. The
        // bulk and auto-clean loops continue with the next book.
        throw err
      }
    }

    /** Downloads and installs [bookItem], reporting progress in a notification. */
    suspend fun downloadAndInstallBook(
      context: Context,
      source: LogSource,
      bookItem: BookItem,
      profile: ConnectionConfig,
      newOnly: Boolean,
      notifyErrorAndSuccess: Boolean,
      allowAutoOpen: Boolean
    ): BookItem? = withContext(Dispatchers.IO) {
      // if book is already installed
      if (newOnly && ContentHelper.hasInstallState(bookItem.bundleId, profile.user ?: "")) {
        // This early return happens before the notification and download state are touched. No log
        // entry is written and no broadcast is sent for it.
        return@withContext bookItem
      }
      val startTime = SystemClock.elapsedRealtime()
      var downloadResult: DownloadResult? = null
      // success has three states. false logs an error and broadcasts the install error, true logs
      // a success, and null logs nothing. null is set when another install finished during this
      // download.
      var success: Boolean? = false
      var errorCause: String? = null
      // The notification id is derived from the bundle id, so the same book always updates and
      // cancels the same notification.
      val notificationId = bookItem.bundleId.hashCode()
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      val now = Date()

      val notifBuilder = NotificationBuilder(context, "nc_download_status")
      notifBuilder.setTicker(context.getString(R.string.download_started))
      notifBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
      notifBuilder.setContentTitle(bookItem.title)
      notifBuilder.setContentText(context.getString(R.string.requesting_download))
      notificationManager?.notify(notificationId, notifBuilder.build())

      // check if there is already progress information for this download request
      val dlState = downloadStates[bookItem.bundleId]
        ?: DownloadState().let {
          // putIfAbsent returns the state another caller stored first, if there is one. Both sides
          // then share one listener queue.
          downloadStates.putIfAbsent(bookItem.bundleId, it) ?: it
        }
      // The finally block runs on every path from here, including thrown errors and early returns.
      // It cleans up and logs.
      try {

        // A state already cancelled before the download starts makes this return false. The
        // function then returns null and the finally block logs "User cancelled".
        if (!dlState.notifyDownloadProgress(bookItem.bundleId, 0)) {
          errorCause = "User cancelled"
        } else {
          try {
            downloadResult = DocumentDownloader.download(
              notificationId, notifBuilder, bookItem, profile,
              dlState::notifyDownloadProgress
            )
          } catch (err: CancellationException) {
            // A cancelled download is not rethrown. downloadResult stays null, so the next step
            // returns null.
            errorCause = err.localizedMessage ?: "Cancelled"
          } catch (err: Throwable) {
            errorCause = err.localizedMessage ?: ""
            val errorText = err.localizedMessage ?: "Unknonw error"
            val errorMessage = context.getString(R.string.error_download_book, bookItem.title, errorText)
            if (notifyErrorAndSuccess) {
              NotificationCenter.showError(errorMessage, "nc_download_status")
            }
            // The error is rethrown wrapped with the localized message. success is still false, so
            // the finally block logs it and broadcasts ACTION_INSTALL_ERROR.
            throw Exception(errorMessage, err)
          }
        }

        val pending = downloadResult ?: return@withContext null
        // The install record is checked again after downloading. If another job installed the book
        // meanwhile, the existing item is returned and nothing is logged.
        if (newOnly && ContentHelper.hasInstallState(bookItem.bundleId, profile.user ?: "")) {
          success = null
          return@withContext bookItem
        }
        // NonCancellable lets a downloaded book finish installing even if the caller's coroutine
        // is cancelled. The block's value becomes the function's result.
        withContext(NonCancellable) {
          notifBuilder.setContentText(context.getString(R.string.book_installing))
          notificationManager?.notify(notificationId, notifBuilder.build())
          try {
            val downloaded = DocumentInstaller.install(pending, profile)
            success = true

            broadcastBookEvent(context, ACTION_BOOK_INSTALLED, downloaded)

            // Once book is installed, start a task to extract its cover.
            if (downloaded.format == 1) {
              // A cover-extraction task is queued only for books whose format is 1.
              ThumbnailService.Scheduler.enqueue(downloaded.bundleId, downloaded.user)
            }

            if (notifyErrorAndSuccess) {
              val durationMs = SystemClock.elapsedRealtime() - startTime
              NotificationCenter.showBookInstalled(downloaded, durationMs, allowAutoOpen)
            }
            downloaded
          } catch (ignore: DocumentInstaller.ConcurrentInstallException) {
            // A concurrent install gives null here. success stays false, so this case is still
            // logged as an error.
            errorCause = ignore.localizedMessage ?: ""
            null
          } catch (err: CancellationException) {
            errorCause = err.localizedMessage ?: "Cancelled"
            null
          } catch (err: Throwable) {
            errorCause = err.localizedMessage ?: ""
            val errorMessage = context.getString(R.string.error_install_book, bookItem.title)
            if (notifyErrorAndSuccess) {
              NotificationCenter.showError(errorMessage, "nc_download_status")
            }
            throw Exception(errorMessage, err)
          }
        }
      } finally { // make sure we clean up
        // Cleanup order: the notification is cancelled, then listeners get 100, then the shared
        // state is removed. A later startDownloadAndInstall therefore starts with a fresh state.
        notificationManager?.cancel(notificationId)
        dlState.markComplete(bookItem.bundleId)
        downloadStates.remove(bookItem.bundleId)

        // Record the download/install in the event-log
        if (success == true) {
          // Both log entries use the time when the job started, not when it ended.
          OperationLogs.logSuccess(
            action = LogAction.DOWNLOAD, source = source, context = bookItem.title, user = profile.user ?: "",
            time = now
          )
        } else if (success == false) {
          OperationLogs.logError(
            action = LogAction.DOWNLOAD, source = source, context = bookItem.title, user = profile.user ?: "",
            level = errorCause, time = now
          )
          broadcastBookEvent(context, ACTION_INSTALL_ERROR, bookItem)
        }
        // The temporary downloaded file is deleted on every path that got a download result,
        // whether the install succeeded or not.
        downloadResult?.outputFile?.delete()
      }
    }

    /**
     * One book is sent under the "bookItem" extra, several under "bookItems", and an empty list
     * sends nothing. Receivers must check both extras.
     */
    fun broadcastBooksInstalled(context: Context, books: ArrayList<BookItem>) {
      if (books.size == 1) {
        broadcastBookEvent(context, ACTION_BOOK_INSTALLED, books[0])
      } else if (books.isNotEmpty()) {
        // multiple books were removed
        val broadcast = Intent(ACTION_BOOK_INSTALLED)
        broadcast.putParcelableArrayListExtra(KEY_BOOK_ITEMS, ArrayList(books))
        val manager = LocalBroadcastManager.getInstance(context)
        manager.sendBroadcast(broadcast)
      }
    }

    fun broadcastBookEvent(context: Context, eventName: String, item: BookItem) {
      val broadcast = Intent(eventName)
      broadcast.putExtra(KEY_BOOK_ITEM, item)
      val manager = LocalBroadcastManager.getInstance(context)
      manager.sendBroadcast(broadcast)
    }

    /**
     * Returns at once. The job is enqueued about one second later from a GlobalScope coroutine,
     * using the application instance as context.
     */
    fun startAutoClean(source: LogSource) {
      GlobalScope.launch(Dispatchers.IO + CoroutineName("LibraryService")) {
        // Add a slight delay before starting a clean operation
        delay(1_000)
        val context = Cotg.instance
        val work = Intent(ACTION_AUTO_CLEAN)
        work.putExtra(KEY_SOURCE, source.value)
        JobIntentService.enqueueWork(context, LibraryService::class.java, JOB_ID, work)
      }
    }

    /** Starts downloading and installing the given book. Will return immediately but work happens in background using a [JobIntentService]. */
    fun startDownloadAndInstall(item: BookItem, ignoreExisting: Boolean, progressCallback: ((String, Int) -> Boolean)?) {
      // The ignoreExisting flag is passed to the job as newOnly. When true, a book that is already
      // installed is returned without downloading.
      val source = LogSource.USER_ACTION
      // remove from pending downloads, if listed
      GlobalScope.launch(Dispatchers.Main + CoroutineName("LibraryService")) {
        val checker = Cotg.instance.downloadChecker
        // The removal runs on the main thread, and the count change is notified only when the item
        // was actually in the list.
        if (checker.pendingDownloads.remove(item)) {
          checker.notifyCountChanged()
        }
      }
      // initialize download state
      val dlState = downloadStates[item.bundleId]
        ?: DownloadState().let {
          // The state is registered before the job is enqueued. Callers can then attach listeners
          // right away, and the worker picks up the same state.
          downloadStates.putIfAbsent(item.bundleId, it) ?: it
        }
      if (progressCallback != null) {
        dlState.listeners.add(progressCallback)
      }
      val context = Cotg.instance
      val work = Intent(ACTION_DOWNLOAD_INSTALL)
      work.putExtra(KEY_BOOK_ITEM, item)
      work.putExtra(KEY_NEW_ONLY, ignoreExisting)
      work.putExtra(KEY_SOURCE, source.value)
      JobIntentService.enqueueWork(context, LibraryService::class.java, JOB_ID, work)
    }

    /**
     * The listener is attached only while a download state exists for the bundle. The contains
     * check stops the same function instance from being added twice.
     */
    fun addProgressListener(bundleId: String, l: (String, Int) -> Boolean) {
      downloadStates[bundleId]?.let { state ->
        if (!state.listeners.contains(l)) {
          state.listeners.add(l)
        }
      }
    }

    /**
     * Enqueues a single-book removal with USER_ACTION as the logged source.
     */
    fun requestRemove(item: BookItem) {
      val source = LogSource.USER_ACTION
      val context = Cotg.instance
      val work = Intent(ACTION_REMOVE_BOOK)
      work.putExtra(KEY_BOOK_ITEM, item)
      work.putExtra(KEY_SOURCE, source.value)
      JobIntentService.enqueueWork(context, LibraryService::class.java, JOB_ID, work)
    }
  }
}
