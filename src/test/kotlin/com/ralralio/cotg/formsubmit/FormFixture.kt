/*
 * Prepares the app for form-submission tests: a fixed ANDROID_ID, a reset app state, a
 * ContentServer started from the stubs data with its output under the cache directory, and a
 * ConnectionConfig for USER pointing at that server. install runs form-1 through RepoSync,
 * DocumentDownloader and DocumentInstaller on the IO helper, as the library does. runOutboxJob
 * does the system's part for FormSubmitService's job. until polls a condition while pumping the
 * main looper, and stop shuts the server down.
 */
package com.ralralio.cotg.formsubmit

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import app.util.ConnectionConfig
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.DocumentInstaller
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.cotg.store.DocumentDownloader
import com.ralralio.utility.http.onIo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowLooper
import stubs.contentserver.ContentServer
import java.io.File

/** The stand-in content server with form-1 installed from it, and the outbox job run as the system runs it. */
class FormFixture {
    val app = RuntimeEnvironment.getApplication()
    val server: ContentServer
    val profile: ConnectionConfig

    init {
        // A fixed device id, so every test sees the same one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        com.ralralio.cotg.freshAppState()
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        profile = ConnectionConfig(USER, "secret3", "StoreA", server.url, false, null, 0)
    }

    /** Installs form-1 as the library does: its remote info, the download, the install. */
    fun install(): BookItem = onIo {
        val item = RepoSync.fetchRemoteInfo(Apollo(profile), listOf("form-1")).single()
        // The progress callback always answers true; the !! fails the test if the download returns
        // null.
        val result = DocumentDownloader.download(1, NotificationCompat.Builder(app, "nc_download_status"), item, profile) { _, _ -> true }!!
        DocumentInstaller.install(result, profile)
    }

    /** Waits for the outbox job to be scheduled, then runs it; answers the service's shadow once it finished. */
    fun runOutboxJob(): ShadowJobService {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Waits until the app has scheduled the job, then cancels it so the scheduler no longer
        // holds it, and runs the service directly instead.
        until { scheduler.getPendingJob(1023058446) != null }
        scheduler.cancel(1023058446)
        val service = Robolectric.buildService(FormSubmitService::class.java).create().get()
        // JobParameters is built by reflection from its 13-parameter constructor, carrying the job
        // id and empty bundles, with null or false everywhere else.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, 1023058446, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null) as JobParameters
        service.onStartJob(params)
        val shadow = Shadow.extract<ShadowJobService>(service)
        // onStartJob can return before the work ends, so the test waits for the shadow to record
        // that the job finished.
        until { shadow.isJobFinished }
        return shadow
    }

    fun stop() = server.stop()

    companion object {
        const val USER = "cat@example.com"

        // Throws AssertionError once timeoutMs has passed; each pass idles the main looper so
        // posted work runs, then sleeps 5 ms so background threads can advance. With the default
        // 10000 ms this comes to roughly 2000 passes at most.
        fun until(timeoutMs: Long = 10000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                if (System.currentTimeMillis() > end) throw AssertionError("Timed out")
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
        }
    }
}
