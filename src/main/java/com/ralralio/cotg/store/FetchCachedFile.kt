/*
 * Gets a file for a URL through the HTML resource cache, reusing its stored entry or starting a
 * new one, and passes the downloader on.
 */
package com.ralralio.cotg.store

import app.cache.CacheEntry
import app.cache.CacheHeaders
import java.io.File

suspend fun fetchCachedFile(url: String, downloader: suspend (String, String?, String?, CacheHeaders) -> File?): File? {
    try {
        val db = HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase
        return HtmlResourceCache.addOrReplaceCacheItem(
                db,
                HtmlResourceCache.queryCacheEntry(db, url) ?: CacheEntry(url),
                downloader)
    }
    finally {
        // This runs even if the download throws, dropping the URL from the in-memory cache under
        // its lock.
        synchronized(HtmlResourceCache.cache) { HtmlResourceCache.cache.remove(url) }
    }
}
