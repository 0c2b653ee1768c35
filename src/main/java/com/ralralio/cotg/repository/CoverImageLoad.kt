/*
 * Loads a cover bitmap for a URL and shares one running or recently finished job among callers
 * through CoverImage.bitmapCache. A new job decodes a disk snapshot when one exists and otherwise
 * downloads and caches the image. Any failure other than cancellation gives null.
 */
package com.ralralio.cotg.repository

import android.graphics.Bitmap
import android.util.Log
import app.util.ConnectionConfig
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun loadCoverImage(width: Int, height: Int, coverUrl: String, profile: ConnectionConfig, bundleId: String): Bitmap? {
    val cached = CoverImage.bitmapCache[coverUrl]
    // A cache hit joins the existing job, so the first request's width and height decide the
    // bitmap.
    if (cached != null) return cached.await()

    val deferred = GlobalScope.async(Dispatchers.IO) {
        withContext(Dispatchers.IO) {
            try {
                val cacheKey = CoverImage.cacheKey(coverUrl)
                val snapshot = CoverImage.getSnapshot(cacheKey)
                when {
                    !coroutineContext.isActive -> null
                    snapshot != null -> CoverImage.decodeSnapshot(snapshot, width, height)
                    else -> CoverImage.downloadAndCache(profile, bundleId, coverUrl, width, height, cacheKey)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than logged and turned into null.
                throw e
            } catch (e: Throwable) {
                Log.w("CoverImage", e.message ?: e.javaClass.name)
                null
            }
        }
    }
    // The job is stored before awaiting, so calls that arrive meanwhile reuse it.
    CoverImage.bitmapCache[coverUrl] = deferred
    // Keep the finished job cached for a short while, then drop it
    GlobalScope.launch(Dispatchers.Main + CoroutineName("CoverImage")) {
        deferred.await()
        // The entry lives 30 seconds after the job finishes; after that, the next call loads
        // again.
        delay(30_000)
        CoverImage.bitmapCache.remove(coverUrl)
    }
    return deferred.await()
}
