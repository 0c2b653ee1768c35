/*
 * Evicts cache entries whose expiry time has passed, sets their value to null and tells the
 * cache's listener about each one. It then schedules itself again on the cache's handler for the
 * earliest expiry still pending, and records that time in scheduledAt.
 */
package com.ralralio.utility

import android.os.SystemClock

// background task, evicts timed-out entries from cache

class CacheExpiryTask(val cache: DNSServiceDiscover.ExpiringCache<Any, Any>) : Runnable {
    override fun run() {
        val now = SystemClock.uptimeMillis()
        val keys = cache.expiries.entries.iterator()
        // Long.MAX_VALUE means no unexpired entry has been seen yet.
        var nextExpiry = Long.MAX_VALUE
        while (keys.hasNext()) {
            val entry = keys.next()
            val expiry = entry.value
            if (expiry <= now) {
                val key = entry.key
                cache.values.put(key, null)
                cache.listener.onEvicted(key, null)
                // Removing through the iterator keeps the loop valid while it walks the map.
                keys.remove()
            } else if (expiry < nextExpiry) {
                nextExpiry = expiry
            }
        }
        // 0 in scheduledAt means no run is queued.
        cache.scheduledAt = 0

        // reschedule if any keys are still around
        if (nextExpiry < Long.MAX_VALUE) {
            // postAtTime uses the uptime clock, the same one `now` is read from.
            cache.handler?.postAtTime(this, nextExpiry)
            cache.scheduledAt = nextExpiry
        }
    }
}
