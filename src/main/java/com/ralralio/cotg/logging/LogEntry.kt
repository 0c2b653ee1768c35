package com.ralralio.cotg.logging

import android.database.Cursor
import java.util.Date

/**
 * One row of the operation log. Time is stored in epoch seconds.
 */
class LogEntry(cursor: Cursor) {
    val id: Long = cursor.getLong(0)
    val time: Date = Date(cursor.getLong(1) * 1000)
    val source: LogSource = LogSource[cursor.getInt(2)] ?: LogSource.NA
    val action: LogAction = LogAction[cursor.getInt(3)] ?: LogAction.ERROR
    val description: String = cursor.getString(4)
    val result: String = cursor.getString(5)

    companion object {
        val columns = arrayOf("_id", "Time", "Source", "Action", "Context", "Result")
    }
}
