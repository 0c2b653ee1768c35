/*
 * Downloads one repository item's document through the Apollo service, reporting percent progress
 * to a listener and to an ongoing notification. Data flows from item metadata to Apollo download
 * info, then to a temp file fetched with depot-signed headers. For HTML, the file is scanned to
 * prefetch the resources it references, and then the download is completed to build refreshed item
 * details with an expiry. Scope cancellation returns null, while errors delete the temp file and
 * are rethrown.
 */
package com.ralralio.cotg.store

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.cache.DownloadResult
import app.cache.PrefetchScanner
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.remote.ApolloCallFault
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.BookItemDetails
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R
import java.io.File
import java.io.FileInputStream
import java.security.InvalidKeyException
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import androidx.core.app.NotificationCompat

/**
 * Downloads a document and, for HTML documents, the external resources it references.
 */
internal suspend fun CoroutineScope.downloadBlock(
	item: BookItem, profile: ConnectionConfig,
	notifBuilder: NotificationCompat.Builder, listener: (String, Int) -> Boolean,
	notificationId: Int
): DownloadResult? {
	val context = Cotg.instance
	val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
		as NotificationManager
	var tempDoc: File? = null
	try {
		// Use the item's details when present, otherwise look them up in the repository
		val meta = (item as? BookItemDetails
		?: ContentHelper.findBookItemById(item.rowId, profile.user ?: ""))
			?: throw InvalidKeyException("No item with record ${item.rowId}")
		// Initiate download of document
		notifBuilder.setContentText(context.getString(R.string.downloading))
		notifBuilder.setOngoing(true)
		val apollo = Apollo(profile)
		val downloadInfo = apollo.downloadResource(item.bundleId)
		// Checked right after the download info arrives, so a cancelled scope stops before the
		// file transfer begins.
		if (!isActive) {
			return null
		}
		val url = downloadInfo["url"] as? String
			?: throw IllegalArgumentException("Missing 'url' in download info for ${item.bundleId}")
		val format = downloadInfo["format"] as String
		val scanner = if ("html".equals(format, true)) PrefetchScanner() else null
		// Starting at -1 means the first computed percentage, even 0, differs and posts a
		// notification.
		var prevProgress = -1
		val expectedLength = downloadInfo["length"] as? Long
		val (urlbase, urlquery) = DocumentDownloader.splitUserInfo(url)
		val httpClient = HttpClient.create(Cotg.instance)
		tempDoc = httpClient.downloadFileWithRetry(
			urlbase, ".${format}",
			{ bytesRead, totalBytes ->
				if (totalBytes > 0L) {
					// Only reached when the total length is known; for example, 512 of 2048 bytes
					// gives 25.
					val progress = (bytesRead * 100f / totalBytes).roundToInt()
					// A false answer from the listener aborts the transfer, and the catch block
					// then deletes the temp file and rethrows.
					if (!listener.invoke(item.bundleId, progress)) {
						throw CancellationException("User cancelled")
					}
					// The notification is posted only when the whole percent changes, which limits
					// notify calls.
					if (progress != prevProgress) {
						prevProgress = progress
						// progress max, current progress and indeterminate state
						notifBuilder.setProgress(100, progress, false)
						manager.notify(notificationId, notifBuilder.build())
					}
				}
			},
			expectedLength,
			{ DocumentDownloader.setupRequest(urlbase, urlquery, it) {
					addHeader, url ->
					val depot = profile.depot
					// Depot headers are sent only when the profile has a depot and both the key
					// and the signature are available; otherwise the request goes unsigned.
					if (!depot.isNullOrEmpty()) {
						val key = DocumentDownloader.getAuthenticationKey(downloadInfo)
						if (key != null) {
							val authcode = DocumentDownloader.signUrl(key, url, SecureRandom())
							if (authcode != null) {
								addHeader("X-Ralralio-Depot", depot)
								addHeader("X-Ralralio-AuthCode", authcode)
							}
						}
					}
				}
			}
		);
		// If cancelled during the transfer, the downloaded file is removed and null is returned
		// instead of a result.
		if (!isActive) {
			tempDoc?.delete()
			return null
		}
		val tempExt: Map<String, File> = if (scanner == null) {
			emptyMap()
		} else {
			FileInputStream(tempDoc).use {
				val buf = ByteArray(4096)
				// Feeds the file to the scanner in 4096-byte chunks, stopping at end of file or
				// once scan no longer returns false.
				do {
					val len = it.read(buf)
					if (len < 0) {
						break
					}
				} while (scanner.scan(len, buf) == false)
			}
			fetchExtResources(scanner, downloadInfo, profile)
		}
		val info = apollo.completeDownload(downloadInfo)
		val draft = BookItemDetails.BookItemDetailsDraft(meta)
		RepoSync.applyBundleInfo(draft, info, null)
		// An explicit invalidAfter wins; otherwise a positive lifespan in seconds is added to now,
		// so 3600 expires one hour later.
		val invalidAfter = info["invalidAfter"] as? Date
		if (invalidAfter != null) {
			draft.expired = invalidAfter
		} else if (draft.lifespan > 0L) {
			draft.expired = Date(System.currentTimeMillis() + draft.lifespan * 1000L)
		}
		// The item is tied to the profile's user only under the "user" access policy; otherwise
		// user is empty.
		draft.user = if (downloadInfo["accessPolicy"] == "user") profile.user?: "" else ""
		return DownloadResult(BookItemDetails(draft), tempDoc, tempExt)
	} catch (ex: Throwable) {
		tempDoc?.delete()
		if (ex is ApolloCallFault) {
			val code = ex.errorCode
			// Error code 205 is rethrown with a localized message, and other faults pass through
			// unchanged.
			if (code == 205) {
				val message = context.getString(R.string.document_not_available)
				throw ApolloCallFault(message, code)
			}
		}
		throw ex
	}
	finally {
		// Clears the ongoing flag on every exit path, including early returns and exceptions.
		notifBuilder.setOngoing(false)
	}
}
