package com.ralralio.utility

import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.util.BaseActivity
import app.util.ConnectionConfig
import com.ralralio.cotg.repository.ContentHelper
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer
import java.io.File

/** A document link from outside: by bundle id or by title, installed from the server, then opened in its viewer. */
@RunWith(RobolectricTestRunner::class)
class ViewerLaunchHelperTest {
  class Host : BaseActivity(), CoroutineScope by MainScope()

  private lateinit var server: ContentServer
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun start() {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
    AndroidKeyStoreProvider.install()
    server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
    ConnectionConfig.save(ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, false, null, 0))
  }

  @After
  fun stop() = server.stop()

  private fun <T> Host.run(block: suspend CoroutineScope.() -> T): Result<T> {
    val job = async { runCatching { block() } }
    while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    @Suppress("OPT_IN_USAGE")
    return job.getCompleted()
  }

  @Test
  fun linksInstallAndOpenEachKindInItsViewer() {
    val host = Robolectric.buildActivity(Host::class.java).create().get()
    val helper = ViewerLaunchHelper(host, ConnectionConfig.load(), false, null)

    // A bundle id: the PDF book is downloaded, then opens in the book viewer.
    val book = host.run { helper.handleOpenDocumentRequest(Uri.parse("cotg://openform/doc-1")) }.getOrThrow()
    assertEquals(listOf("doc-1"), book.map { it.bundleId })
    assertTrue(ContentHelper.hasInstallState("doc-1", "ann@example.com"))
    assertEquals("com.ralralio.cotg.viewer.BookViewer", shadowOf(host).nextStartedActivity.component!!.className)

    // A title: the library is synced, the one form of that title installed and opened in the form viewer.
    val form = host.run { helper.handleOpenDocumentRequest(Uri.parse("cotg://openform/?title=Delivery%20report&match=text")) }.getOrThrow()
    assertEquals(listOf("form-1"), form.map { it.bundleId })
    val intent = shadowOf(host).nextStartedActivity
    assertEquals("com.ralralio.cotg.viewer.FormViewerActivity", intent.component!!.className)
    assertEquals("Delivery report", intent.getStringExtra("title"))

    // Another host, or a title nothing has: no viewer.
    assertTrue(host.run { helper.handleOpenDocumentRequest(Uri.parse("cotg://other/doc-1")) }.exceptionOrNull() is IllegalArgumentException)
    assertTrue(host.run { helper.handleOpenDocumentRequest(Uri.parse("cotg://openform/?title=Nothing")) }.exceptionOrNull() is java.io.FileNotFoundException)
  }
}
