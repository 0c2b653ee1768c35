/*
 * Caches web resources on disk and keeps their HTTP validators in a SQLite table, one row per URL.
 * A caller reads a row with queryCacheEntry, then passes it to addOrReplaceCacheItem. That method
 * decides whether to fetch through the supplied callback and stores the body under a file named by
 * the SHA-256 hex of the URL. It then rewrites or deletes the row according to the headers the
 * fetch filled in. cacheFileFor yields that same path, and exportCache copies chosen files plus a
 * URL list into a folder.
 */
package com.ralralio.cotg.store

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import app.cache.CacheEntry
import app.cache.CacheHeaders
import com.ralralio.cotg.Cotg
import com.ralralio.utility.DateConverter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import app.common.exceptionReporter

object HtmlResourceCache {

    val cache = LinkedHashMap<String, CacheEntry>()

    /**
     * Opens ResourceCache.db at schema version 1. The UNIQUE ... ON CONFLICT REPLACE clause makes
     * an insert for a URL already present replace the old row instead of failing, which is why
     * addOrReplaceCacheItem can use a plain insert.
     */
    class ResourceCacheOpenHelper : SQLiteOpenHelper(Cotg.getInstance(), "ResourceCache.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE ResourceCache (
                        _id INTEGER PRIMARY KEY NOT NULL,
                        ResourceURL TEXT NOT NULL,
                        LastUse INTEGER NOT NULL,
                        Expire INTEGER,
                        EntityTag TEXT,
                        LastModified TEXT,
                        UNIQUE (ResourceURL) ON CONFLICT REPLACE )"""
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only schema version 1 exists, so there is nothing to migrate.
        }

        companion object {
            val INSTANCE = ResourceCacheOpenHelper()
        }
    }

    /**
     * Returns null when no row matches or the query fails; failures are reported and logged, but
     * CancellationException is rethrown so coroutine cancellation still propagates.
     */
    internal fun queryCacheEntry(db: SQLiteDatabase, url: String): CacheEntry? {
        try {
            db.query ("ResourceCache", null, "ResourceURL = ?", arrayOf(url), null, null, null)?.use {
                if (!it.moveToFirst()) return null
                val idIdx = it.getColumnIndexOrThrow("_id")
                val urlIdx = it.getColumnIndexOrThrow("ResourceURL")
                val etagIdx = it.getColumnIndexOrThrow("EntityTag")
                val expIdx = it.getColumnIndexOrThrow("Expire")
                val lastModIdx = it.getColumnIndexOrThrow("LastModified")
                val dbId = it.getLong(idIdx)
                val dbUrl = it.getString(urlIdx)
                val dbExp = it.getLong(expIdx)
                // Expire holds epoch seconds, so 1700000000 becomes the Date at 1700000000000 ms;
                // a NULL column reads back as 0 and becomes a null date.
                val dbExpires = if (dbExp == 0L) null else Date(dbExp * 1000)
                val dbEtag = it.getString(etagIdx)
                val dbLastModified = it.getString(lastModIdx)
                return CacheEntry(dbId, dbUrl, dbExpires, dbEtag, dbLastModified)
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Throwable) {
            exceptionReporter?.invoke(e)
            Log.w("HtmlResourceCache", e.message ?: e::class.java.name)
        }
        return null
    }

    /**
     * Returns a freshly fetched copy, the existing cached copy, or null if neither exists.
     * fetchResource receives the URL, the validators and a CacheHeaders that is read afterwards; a
     * null result from it keeps whatever cached file there was.
     */
    internal suspend fun addOrReplaceCacheItem(
        db: SQLiteDatabase,
        dbEntry: CacheEntry,
        fetchResource: suspend (String, String?, String?, CacheHeaders) -> File?
    ): File? {
        var file: File? = cacheFileFor(dbEntry.url)
        if (file?.exists() == false)
            file = null

        // Validators are only sent when a cached copy exists
        val entityTagSent = if (file != null) dbEntry.etag else null
        val modifiedSinceSent = if (file != null) dbEntry.lastModified else null

        val headers = CacheHeaders()
        // A cached copy that has not expired yet is used without fetching
        if (file == null || dbEntry.expires?.before(Date()) != false) {
            // Reached when there is no cached file or its expiry is null or past, so a copy with
            // no stored expiry is revalidated on every call.
            val fetched = fetchResource(dbEntry.url, entityTagSent, modifiedSinceSent, headers)
            if (fetched != null) {
                // Same path as cacheFileFor; copyTo with overwrite creates the FormResCache folder
                // if needed and replaces the earlier copy.
                val cacheFile = File(
                    Cotg.getInstance().cacheDir,
                    "FormResCache" + File.separator + DateConverter.toHexString(MessageDigest.getInstance("SHA-256").digest(dbEntry.url.toByteArray()))
                )
                fetched.copyTo(cacheFile, true)
                file = cacheFile
            }
        }
        if (file != null && headers.cacheable) {
            val values = ContentValues()
            // If W/"x" was sent and the response carries "x", the weak form is kept so the next
            // request sends the same validator.
            if (entityTagSent != null && entityTagSent.startsWith("W/") && entityTagSent.substring(2) == headers.etag)
                    headers.etag = entityTagSent
            values.put("ResourceURL", dbEntry.url)
            values.put("Expire", DateConverter.toEpochSeconds(headers.expires))
            values.put("EntityTag", headers.etag)
            values.put("LastModified", headers.lastModified)
            values.put("LastUse", System.currentTimeMillis() / 1000)
            try {
                db.insert("ResourceCache", null, values)
            } catch (e: CancellationException) { throw e
            } catch (e: Throwable) {
                exceptionReporter?.invoke(e)
                Log.w("HtmlResourceCache", e.message ?: e::class.java.name)
            }
        } else if (dbEntry.id != 0L) {
            // With nothing to store, or an uncacheable response, the existing row is dropped; an
            // id of 0 skips the delete.
            db.delete("ResourceCache", "_id = ?", arrayOf(dbEntry.id.toString()))
        }
        return file
    }

    /**
     * The file may not exist yet; the URL is hashed from its UTF-8 bytes.
     */
    internal fun cacheFileFor(url: String): File {
        val cacheLoc = File(
            Cotg.getInstance().cacheDir,
            "FormResCache" + File.separator + DateConverter.toHexString(MessageDigest.getInstance("SHA-256").digest(url.toByteArray()))
        )
        return cacheLoc
    }

    private fun readAllEntries(db: SQLiteDatabase): ArrayList<CacheEntry> {
        val result = ArrayList<CacheEntry>()
        db.query ("ResourceCache", null, null, null, null, null, null)?.use {
            val idIdx = it.getColumnIndexOrThrow("_id")
            val urlIdx = it.getColumnIndexOrThrow("ResourceURL")
            val etagIdx = it.getColumnIndexOrThrow("EntityTag")
            val expIdx = it.getColumnIndexOrThrow("Expire")
            val lastModIdx = it.getColumnIndexOrThrow("LastModified")
            result.ensureCapacity(it.count)
            while (it.moveToNext()) {
                val dbId = it.getLong(idIdx)
                val dbUrl = it.getString(urlIdx)
                val dbExp = it.getLong(expIdx)
                val dbExpires = if (dbExp == 0L) null else Date(dbExp * 1000)
                val dbEtag = it.getString(etagIdx)
                val dbLastModified = it.getString(lastModIdx)
                result.add(CacheEntry(dbId, dbUrl, dbExpires, dbEtag, dbLastModified))
            }
        }
        return result
    }

    /**
     * A null or empty map creates nothing. Otherwise each file is copied into dir/__cache under
     * its own name, and prefetch.lst lists the URLs one per line in map order.
     */
    @Throws(IOException::class)
    fun exportCache(dir: File, map: Map<String, File>?) {
        if (map == null || map.isEmpty())
            return
        val cacheDir = File(dir, "__cache")
        cacheDir.mkdirs()
        val list = ArrayList<String>(map.size)
        for ((url, cacheFile) in map) {
            list.add(url)
            val dstFile = File(cacheDir, cacheFile.name)
            // Files from the resource cache folder are copied without overwrite, so an existing
            // target makes copyTo throw; any other file replaces its target.
            if ("FormResCache" == cacheFile.parentFile?.name)
                cacheFile.copyTo(dstFile, false)
            else
                cacheFile.copyTo(dstFile, true)
        }
        val prefetchFile = File(cacheDir, "prefetch.lst")
        FileOutputStream(prefetchFile).use {
            it.write(list.joinToString("\n").toByteArray())
        }
    }


}
