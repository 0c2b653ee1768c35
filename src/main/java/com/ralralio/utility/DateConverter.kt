package com.ralralio.utility

import java.util.Date

/**
 * Conversions of dates to the values the databases store: epoch seconds.
 */
object DateConverter {
    fun toEpochSeconds(date: Date?): Long? = date?.let { it.time / 1000 }

    fun fromDate(date: Date): Long = date.time / 1000

    fun toDbValue(date: Date): Long = fromDate(date)
}
