/*
 * Tests the form outbox end to end: a submission is queued through FormSubmitter,
 * FormSubmitService sends it during a job run by FormFixture, and the server's answer is mapped to
 * a form status, a retry or a failure. Each test installs form-1 from the fixture's server, or
 * opens it in the viewer, and records its owner so status can look up the form's row. One test
 * answers from a local HttpServer whose status code it changes between runs. Another checks that a
 * mailto action opens the mail app with the fields and a content attachment.
 */
package com.ralralio.cotg.formsubmit

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import app.util.AppPrefs
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.formsubmit.FormFixture.Companion.USER
import com.ralralio.cotg.formsubmit.FormFixture.Companion.until
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.viewer.OpenedForm
import com.ralralio.utility.http.onIo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.io.File

/** The form outbox: a submission queued, sent by FormSubmitService to the form's server, and the result mapped. */
@RunWith(RobolectricTestRunner::class)
class FormSubmitterTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own fixture and server.
     */
    private val fixture = FormFixture()

    private var form: OpenedForm? = null

    @After
    fun stop() = form?.close() ?: fixture.stop()

    /** The installed form's owner, as the viewer gets it. */
    private var owner = ""

    /**
     * Looks the form up by bundle and owner; the !! fails the test if the row is gone.
     */
    private fun status() = ContentHelper.findBookItemByBundle("form-1", owner)!!.status

    /**
     * Queues form-1 on the IO helper with a fixed title, method post and a URL-encoded body;
     * eResult defaults to 0.
     */
    private fun submit(action: String, data: String, eResult: Int = 0) = onIo {
        FormSubmitter.requestSubmission(fixture.app as Cotg, "form-1", owner, USER, "Delivery report", action,
            "post", "application/x-www-form-urlencoded", data, eResult)
    }

    @Test
    fun formSubmittedInTheViewerIsSentToTheServerByTheJob() {
        val form = OpenedForm(fixture).also { form = it }
        owner = form.owner
        // The data is a JSON array of alternating names and values; it reaches the server
        // URL-encoded, with & as %26 and spaces as +.
        form.js("_ralralioNative", "submitForm", fixture.server.url + "submit", "post", "application/x-www-form-urlencoded",
            """["customer","Acme & Co","signed","on"]""", 0)
        // the viewer closes once the form is handed over
        until { form.activity.isFinishing }
        // The job must not ask to be rescheduled, since the server accepted the form.
        val job = fixture.runOutboxJob()
        assertFalse(job.isRescheduleNeeded)
        val received = File(fixture.server.outDir, "forms").listFiles()!!.single()
        assertEquals("customer=Acme+%26+Co&signed=on", received.readText())
        assertEquals(3, status())
        assertFalse(FormSubmitter.hasPendingForms())
    }

    @Test
    fun answersMapToStatusesRetriesAndFailures() {
        owner = fixture.install().user
        // Empties the log table so logged sees only this test's entries.
        OperationLogs.LogDatabase.writableDatabase.delete("LogEntry", null, null)
        // Result values for SUBMIT rows, sorted so the check does not depend on when each row was
        // written.
        fun logged() = OperationLogs.LogDatabase.readableDatabase.rawQuery("SELECT Result FROM LogEntry WHERE Action = ? ORDER BY Result",
            arrayOf("${LogAction.SUBMIT.value}")).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        var answer = 200
        // Port 0 takes a free port; the handler drains the body and answers with whatever answer
        // holds at that moment, with no body (-1), so changing answer changes later replies.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.requestBody.readBytes(); ex.sendResponseHeaders(answer, -1); ex.close() }
            start()
        }
        val action = "http://127.0.0.1:${site.address.port}/form"
        try {
            // a 2xx below 290 where the form expects a result is an error: kept, retried later
            submit(action, """["a","1"]""", eResult = 1)
            assertTrue(fixture.runOutboxJob().isRescheduleNeeded)
            assertEquals(2, status())
            assertTrue(FormSubmitter.hasPendingForms())
            // the retry gets 290 + flag 1: submitted, the form expires at once and the library is cleaned again
            answer = 291
            // A marker value, so its removal afterwards shows the library clean was reset.
            AppPrefs.get(fixture.app).edit().putLong("LastAutoClean.library", 5).apply()
            // Scheduled again because runOutboxJob cancelled the pending job before running it.
            FormSubmitService.scheduleJob(fixture.app)
            assertFalse(fixture.runOutboxJob().isRescheduleNeeded)
            assertFalse(ContentHelper.hasInstallState("form-1", owner))
            assertFalse(AppPrefs.get(fixture.app).contains("LastAutoClean.library"))
            assertFalse(FormSubmitter.hasPendingForms())
            // any other status fails for good: the row goes, the form is marked failed
            owner = fixture.install().user
            answer = 404
            submit(action, """["a","1"]""")
            assertFalse(fixture.runOutboxJob().isRescheduleNeeded)
            assertEquals(4, status())
            assertFalse(FormSubmitter.hasPendingForms())
            // The failure notice is the only notification posted.
            val notice = shadowOf(fixture.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertTrue(notice.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("The form Delivery report, queued on"))
            // each answer is logged: the first and the last as errors, the retry as a success
            until { logged() == listOf("E", "E", "S") }
        } finally {
            site.stop(0)
        }
    }

    @Test
    fun cancellingDropsTheQueuedSubmission() {
        owner = fixture.install().user
        submit(fixture.server.url + "submit", """["a","1"]""")
        until { FormSubmitter.hasPendingForms() }
        FormSubmitter.cancelSubmission("form-1", owner, true)
        assertFalse(FormSubmitter.hasPendingForms())
        // Cancelling puts the form back to status 1.
        assertEquals(1, status())
    }

    @Test
    fun queuedFormWhoseDataFileIsGoneLeavesTheOutbox() {
        owner = fixture.install().user
        submit(fixture.server.url + "submit", """["a","1"]""")
        until { FormSubmitter.hasPendingForms() }
        // Deletes the book's files whose names start with _nb_, taken here as the queued
        // submission's data.
        BookItem.bookDirectory("form-1", owner).listFiles { f -> f.name.startsWith("_nb_") }!!.forEach { it.delete() }
        fixture.runOutboxJob()
        assertFalse(FormSubmitter.hasPendingForms())
    }

    @Test
    fun mailtoOpensTheMailAppWithFieldsAndAttachment() {
        owner = fixture.install().user
        val photo = File(fixture.app.filesDir, "photo.jpg").apply { writeText("jpeg") }
        // Registers a handler for ACTION_SEND of message/rfc822, so a mail app resolves.
        shadowOf(fixture.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("message/rfc822"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        // The mailto carries subject and cc as query parameters, and the data includes a file Uri
        // for the photo.
        submit("mailto:office@example.com?subject=Report&cc=boss@example.com", """["customer","Acme","photo","${Uri.fromFile(photo)}"]""")
        val mail = shadowOf(fixture.app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("office@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("boss@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)!!.single())
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("customer=Acme"))
        // The file Uri is handed on as a content Uri, which still reads back the file's text.
        val attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", attachment.scheme)
        assertEquals("jpeg", fixture.app.contentResolver.openInputStream(attachment)!!.reader().readText())
        assertEquals(3, status())
    }
}
