/*
 * Keeps downloaded cover images in a size-capped disk LRU cache under the app cache directory and
 * returns them as bitmaps decoded to a requested size. getImage hashes the cover URL into a key,
 * then joins or starts a shared IO load. That load first tries a fresh cache entry through
 * getSnapshot and decodeSnapshot, and falls back to downloadAndCache. downloadAndCache writes the
 * bytes through a cache editor, commits them, and reads the entry back along the same snapshot
 * path. copyCachedTo reads the same entries as raw files without decoding them.
 */
package com.ralralio.cotg.repository

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.ralralio.cotg.Cotg
import com.ralralio.cotg.remote.Apollo
import com.ralralio.utility.copyContentToStream

import app.util.ConnectionConfig
import com.jakewharton.disklrucache.DiskLruCache
import app.util.ImageUtils

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import kotlin.coroutines.coroutineContext

object CoverImage {
    /**
     * Name of the cache directory inside the app's cacheDir.
     */
    private const val CACHE_ID = "_storecover"
    private const val TAG = "CoverImage"
    /**
     * Entries whose file is older than this many milliseconds (seven days) are treated as missing
     * by getSnapshot.
     */
    private const val VALIDITY_MS: Long = 604800000
    /**
     * Byte limit given to DiskLruCache, which evicts least recently used entries beyond it: 20 *
     * 1024 * 1024, or 20 MiB.
     */
    private const val MAX_SIZE: Long = 20L * 1024 * 1024

    /**
     * Opened once, when the object is first used; every read and write goes through this instance.
     */
    private var cache = openCache()
    /**
     * getImage keys it by the same SHA-1 key as the disk cache and keeps only its loads still in
     * flight; loadCoverImage keys it by the cover URL.
     */
    internal val bitmapCache = HashMap<String, Deferred<Bitmap?>>()
    /** Runs shared loads outside any one caller, so cancelling one caller leaves the load to the others. */
    private val loadScope = CoroutineScope(SupervisorJob())

    /**
     * Returns the cover scaled for width and height, or null when neither a fresh cache entry nor
     * a download yields one.
     */
    suspend fun getImage(
        width: Int,
        height: Int,
        connConfig: ConnectionConfig,
        distrTypeKey: String,
        coverUrl: String
    ): Bitmap? =
        withContext(Dispatchers.Main) {
            // The same URL always gives the same key, so concurrent callers for one cover meet on
            // the same map entry.
            val key = cacheKey(coverUrl)
            // Requests for the same cover share one load; the map is only touched on the main thread.
            val pending = bitmapCache[key] ?: loadScope.async(Dispatchers.IO) {
                // A fresh cached entry is decoded directly; a missing, stale or undecodable one
                // falls through to a download.
                getSnapshot(key)?.let { decodeSnapshot(it, width, height) }
                    ?: downloadAndCache(connConfig, distrTypeKey, coverUrl, width, height, key)
            }.also { bitmapCache[key] = it }
            try {
                pending.await()
            } finally {
                bitmapCache.remove(key)
            }
        }

    /**
     * Returns null without writing when the URL is null or another editor already holds the entry.
     * The finally block closes the stream and aborts the edit on every path that did not commit,
     * so a partial file never becomes a cache entry.
     */
    internal suspend fun downloadAndCache(
        connConfig: ConnectionConfig,
        distrTypeKey: String,
        coverUrl: String?,
        width: Int,
        height: Int,
        cacheKey: String
    ): Bitmap? {
        if (coverUrl == null) return null
        var stream: OutputStream? = null
        var editorOrNull: DiskLruCache.Editor? = null

        try {
            val editor = cache.edit(cacheKey) ?: return null
            editorOrNull = editor
            var output = editor.newOutputStream(0)
            stream = output

            val copied = try {
                val context = Cotg.instance
                val uri = Uri.parse(Uri.encode(coverUrl, "@#&=+,:?/%"))
                copyContentToStream(context, uri, output)
                true
            } catch (e: Throwable) {
                false
            }

            if (copied) {
                output.close()
                editor.commit()
                // Committed data stays cached even when the caller was cancelled; only the
                // read-back and decode are skipped.
                if (!coroutineContext.isActive) return null

                val snapshot = getSnapshot(cacheKey)
                if (snapshot == null || !coroutineContext.isActive) {
                    snapshot?.close()
                    return null
                }

                return decodeSnapshot(snapshot, width, height)
            }

            // Direct download failed: ask the server for the current cover URL and retry once with it.
            val apollo = Apollo(connConfig)
            val response = apollo.getBookParticularInfo(distrTypeKey, listOf("coverurl"))
            val newUrl = (response as Map<*, *>)["coverurl"] as? String
            // A missing URL, or the same URL that just failed, ends the attempt with null.
            if (newUrl == null || newUrl == coverUrl) return null

            // The retry starts on a fresh, truncated file rather than after the partial write.
            output.close()
            output = editor.newOutputStream(0)
            stream = output
            val copiedNew = try {
                val context = Cotg.instance
                val uri = Uri.parse(Uri.encode(newUrl, "@#&=+,:?/%"))
                copyContentToStream(context, uri, output)
                true
            } catch (e: Throwable) {
                false
            }
            if (!copiedNew) return null

            output.close()
            // The new image is committed under the key of the original coverUrl, not under a key
            // for newUrl.
            editor.commit()

            val helper = ContentHelper
            // Records newUrl as the CoverURL of the items for distrTypeKey.
            helper.updateBookItemsByBundle(distrTypeKey, "CoverURL", newUrl)

            if (!coroutineContext.isActive) return null

            val snapshot = getSnapshot(cacheKey)
            if (snapshot == null || !coroutineContext.isActive) {
                snapshot?.close()
                return null
            }

            return decodeSnapshot(snapshot, width, height)
        } finally {
            try {
                stream?.close()
            } catch (e3: CancellationException) {
                throw e3
            } catch (e4: Throwable) {
                Log.w(TAG, e4.message ?: e4::class.java.getName())
            }
            val editor = editorOrNull
            if (editor != null) {
                try {
                    // Discards an uncommitted write; after a commit this does nothing.
                    editor.abortUnlessCommitted()
                } catch (e5: IOException) {
                }
            }
        }
    }

    /**
     * Returns null for a missing, expired or unreadable entry, and closes an expired snapshot
     * before dropping it. A returned snapshot must be closed by the caller, as decodeSnapshot and
     * copyCachedTo do.
     */
    internal fun getSnapshot(key: String): DiskLruCache.Snapshot? {
        return try {
            // The entry's age is that of its file, written when the entry was committed.
            cache.get(key)?.takeIf {
                (System.currentTimeMillis() - File(cache.directory, "$key.0").lastModified() <= VALIDITY_MS)
                    .also { fresh -> if (!fresh) it.close() }
            }
        } catch (e: IOException) {
            Log.w("CoverImage", e.message ?: e.javaClass.name)
            null
        }
    }

    /**
     * Always closes the snapshot, so callers hand over ownership of it; an IOException yields
     * null.
     */
    internal fun decodeSnapshot(snapshot: DiskLruCache.Snapshot, width: Int, height: Int): Bitmap? {
        var decoded: Bitmap? = null
        try {
            // The cast assumes DiskLruCache opens entry files as FileInputStreams, which gives a
            // descriptor the sampled decoder can read.
            val fd: FileDescriptor = (snapshot.getInputStream(0) as FileInputStream).fd
            decoded = ImageUtils.decodeSampledFileDescriptor(fd, width, height)
        } catch (e: IOException) {
            Log.w("CoverImage", e.message ?: e.javaClass.name)
        } finally {
            snapshot.close()
        }
        return decoded
    }

    /** Copies the cached cover for [coverUrl] into [output]; false when nothing valid is cached or the copy fails. */
    fun copyCachedTo(output: File, coverUrl: String): Boolean {
        val snapshot = getSnapshot(cacheKey(coverUrl)) ?: return false
        // use closes the snapshot on every path; the block yields true, or null after a
        // non-cancellation error is logged.
        val copied = snapshot.use { snap ->
            try {
                (snap.getInputStream(0) as FileInputStream?)?.use { input ->
                    FileOutputStream(output).use { out ->
                        val channel = input.channel
                        // Copies the whole entry file, from offset zero, channel to channel.
                        channel.transferTo(0, channel.size(), out.channel)
                    }
                }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, e.message ?: e.javaClass.name)
                null
            }
        }
        return copied ?: false
    }

    /**
     * Hex form of the URL's SHA-1 digest: 20 bytes become 40 lowercase characters, as DiskLruCache
     * keys require. For example, a byte of -1 formats as "ff".
     */
    internal fun cacheKey(coverUrl: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(coverUrl.toByteArray())
            .asHexadecimalString()

    /**
     * Version 1 with one value per entry, which is why every read and write uses index 0. Opening
     * with a different version makes DiskLruCache discard the existing entries.
     */
    private fun openCache(): DiskLruCache {
        val ctx  = Cotg.instance
        val dir  = File(ctx.cacheDir, CACHE_ID)
        // open restores an interrupted journal rebuild from its backup, and wipes and rebuilds a
        // corrupt cache.
        return DiskLruCache.open(dir, 1, 1, MAX_SIZE)
    }

    private fun ByteArray.asHexadecimalString(): String = joinToString("") { "%02x".format(it) }
}
