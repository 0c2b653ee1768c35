package com.ralralio.cotg.logging

import app.util.ConnectionConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Runs on the app's executor after a log entry is written. At most once an hour it re-reads the
 * server's logging config (retention, clear policy, a requested log send).
 */
class EntryNotifier(
    private val logs: OperationLogs,
    val time: Date, val source: LogSource, val action: LogAction,
    val context: String?, val result: String?, val user: String?,
    private val hourly: Boolean
) : Runnable {
    override fun run() {
        if (!hourly) return
        val config = ConnectionConfig.load()
        if (config.user != null) {
            GlobalScope.launch(Dispatchers.IO) { logs.checkLoggingConfig(config) }
        }
    }
}
