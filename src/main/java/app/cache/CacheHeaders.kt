/*
 * Reads caching headers from an HTTP response into the mutable fields. Cache-Control is checked
 * first, and the Expires header is used only when no max-age directive was seen. A no-store
 * directive marks the response uncacheable and stops the parsing.
 */
package app.cache

import app.cronet.HttpResponse
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CacheHeaders {
    var cacheable = false
    var expires: Date? = null
    var etag: String? = null
    var lastModified: String? = null

    fun parseCacheHeaders(response: HttpResponse<*>) {
        cacheable = true
        // Each call resets cacheable and expires, but etag and lastModified are overwritten only
        // when the response carries that header.
        expires = null
        var any = false

        var etag = response.getHeader("ETag")
        if (etag != null)
            this.etag = etag

        var lastMod = response.getHeader("Last-Modified")
        if (lastMod != null)
            this.lastModified = lastMod

        for (value in response.getCacheControl().orEmpty()) {
            if (value.startsWith("max-age=")) {
                val maxAge = value.substring(8).toLongOrNull() ?: 0L
                if (maxAge > 0) {
                    // max-age is in seconds, so max-age=60 gives an expiry 60000 ms after now; a
                    // zero or unparsable value leaves expires null.
                    expires = Date(System.currentTimeMillis() + (1000 * maxAge))
                }
                // Any max-age, even zero or malformed, suppresses the Expires fallback below.
                any = true
            } else if ("no-store" == value) {
                cacheable = false
                break
            }
        }

        if (cacheable && !any) {
            // use expires header

            var expiresHeader = response.getHeader("Expires") 
            if (expiresHeader != null) {
                //  strip starting & ending '
                if (expiresHeader.length>1 && expiresHeader.startsWith("'") && expiresHeader.endsWith("'")) {
                    expiresHeader = expiresHeader.substring(1, expiresHeader.lastIndex)
                }

                // Formats are tried in order and the first that parses wins; if none does, expires
                // stays null.
                for (pattern in dateFormats) {
                    val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                        timeZone = gmtZone
                        // Two-digit years are read as falling in the hundred years that start at
                        // epochDate.
                        set2DigitYearStart(epochDate)
                    }
                    try {
                        expires = formatter.parse(expiresHeader)
                        break
                    } catch (ignore: ParseException) {
                    }
                }
            }
        }
    }

    companion object {
        val dateFormats = arrayOf("EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy")
        val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")
        val epochDate = Calendar.getInstance().apply {
            timeZone = gmtZone
            set(2000, 0, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }
}
