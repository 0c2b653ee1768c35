package com.ralralio.cotg.logging

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.view.LayoutInflater
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import com.ralralio.cotg.ServerFixture
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.utility.http.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/** The operation log: entries written, purged after the retention days, off at 0, CSV, a requested send, by config or by push. */
@RunWith(RobolectricTestRunner::class)
class OperationLogsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rows(user: String) = OperationLogs.LogDatabase.readableDatabase
        .rawQuery("SELECT COUNT(*) FROM LogEntry WHERE User = ?", arrayOf(user)).use { it.moveToFirst(); it.getInt(0) }

    private fun waitForRows(user: String, n: Int) = until("$n rows") { rows(user) == n }

    @Test
    fun entriesArePurgedAfterRetentionAndExportedAsCsv() {
        val user = "csv-user"
        AutoDownloadSettings.setLogRetention(30)
        OperationLogs.logSuccess(LogAction.DOWNLOAD, LogSource.USER_ACTION, "old", user, Date(System.currentTimeMillis() - 40L * 86400000))
        waitForRows(user, 1)
        // The purge runs at most every 15 minutes of uptime, before the next insert.
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES)
        OperationLogs.logErrorWithDefaults(LogSource.USER_ACTION, LogAction.DELETE, "Guide, \"v2\"", user, "disk full")
        // The insert runs in the background: wait for the new entry, then the old one is gone.
        var entries = emptyList<LogEntry>()
        until("the new entry") {
            entries = OperationLogs.queryEntries(null, null, user, Date(System.currentTimeMillis() - 3600_000), null)
            entries.isNotEmpty()
        }
        waitForRows(user, 1)
        assertEquals(listOf("Guide, \"v2\" - disk full"), entries.map { it.description })
        val adapter = LogAdapter(LayoutInflater.from(app)).apply { this.entries = entries }
        val lines = adapter.exportCsv(app).readLines()
        assertEquals("Date/Time,Event,Source,Description,Result", lines[0])
        assertTrue(lines[1], lines[1].endsWith(",Delete,User action,\"Guide, \"\"v2\"\" - disk full\",Error"))

        // A retention of 0 days turns the log off.
        AutoDownloadSettings.setLogRetention(0)
        OperationLogs.logSuccessNow(LogSource.USER_ACTION, LogAction.LOGIN, "x", user)
        Thread.sleep(100)
        assertEquals(1, rows(user))
        assertTrue(OperationLogs.queryEntries(null, null, user, null, null).isEmpty())
    }

    @Test
    fun aRequestedSendReachesTheServerOnce() {
        val fixture = ServerFixture()
        val server = fixture.server
        try {
            val config = fixture.saveProfile()
            OperationLogs.logSuccess(LogAction.LOGIN, LogSource.USER_ACTION, "signed in", config.user!!, Date())
            waitForRows(config.user!!, 1)
            server.logRequestedTime = Date(System.currentTimeMillis() - 1000)
            onIo { OperationLogs.checkLoggingConfig(config) }
            val sent = File(server.outDir, "logs").listFiles()!!
            assertEquals(1, sent.size)
            assertTrue(sent[0].readText().contains("signed in"))
            // The server's retention applies, and an answered request is not sent again.
            assertEquals("30", AppPrefs.get(app).getString(AutoDownloadSettings.PrefKeys.logRetentionKey, null))
            onIo { OperationLogs.checkLoggingConfig(config) }
            assertEquals(1, File(server.outDir, "logs").listFiles()!!.size)

            // A send asked for by push runs as a job, which ends once the logs are sent, or at once for another user.
            Thread.sleep(5)
            for (user in listOf("other@example.com", config.user!!)) {
                SendLogsJobService.scheduleLogSend(app, user, null, Date())
                val job = app.getSystemService(JobScheduler::class.java).allPendingJobs
                    .single { it.service.className == SendLogsJobService::class.java.name }
                val service = Robolectric.buildService(SendLogsJobService::class.java).create().get()
                val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
                    .newInstance(null, null, job.id, job.extras, Bundle(), null, 0, false, false, false, null, null, null) as JobParameters
                assertTrue(service.onStartJob(params))
                until("the job of $user finished") { Shadow.extract<ShadowJobService>(service).isJobFinished }
            }
            assertEquals(2, File(server.outDir, "logs").listFiles()!!.size)
        } finally {
            server.stop()
        }
    }
}
