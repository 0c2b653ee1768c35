package app.cache

import java.util.Date

/**
 * A cached resource's row: its id (0 when none is stored yet), URL, expiry and HTTP validators.
 */
class CacheEntry(val id: Long, val url: String, val expires: Date?, val etag: String?, val lastModified: String?) {
    constructor(url: String) : this(0, url, null, null, null)
}
