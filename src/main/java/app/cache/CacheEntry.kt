package app.cache

import java.util.Date

/**
 * Every field except contentLength may be null.
 */
class CacheEntry(val contentLength: Long, val url: String?, val date: Date?, val mimeType: String?, val encoding: String?)
