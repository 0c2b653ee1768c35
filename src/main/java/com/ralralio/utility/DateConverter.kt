package com.ralralio.utility

import java.util.Date
import java.util.Random

/** Conversions for database columns and request fields. */
object DateConverter {
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /** Lower-case hex digits, two per byte. */
    fun toHexString(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Seconds since the epoch, the unit of the date columns; null stays null. */
    fun toEpochSeconds(date: Date?) = date?.let { it.time / 1000 }

    fun fromDate(date: Date): Long = date.time / 1000

    fun toMillis(date: Date?) = date?.time

    /** n letters and digits, e.g. a multipart boundary. */
    fun randomString(random: Random, n: Int) = String(CharArray(n) { CHARS[random.nextInt(CHARS.length)] })

    /** [dst] holds what [src] holds; a list handed as both stays as it is. */
    fun <T> replaceContents(dst: MutableList<T>, src: Collection<T>) {
        if (dst === src) return
        dst.clear()
        dst.addAll(src)
    }
}
