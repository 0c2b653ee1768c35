package com.ralralio.utility

import android.net.Uri
import app.util.BaseActivity
import app.util.ConnectionConfig
import com.ralralio.cotg.ServerFixture
import com.ralralio.cotg.ServerFixture.Companion.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A document link from outside by title, installed from the server and opened in its viewer; links it can't open. (A link by bundle id: ShellJobsTest.) */
@RunWith(RobolectricTestRunner::class)
class ViewerLaunchHelperTest {
  class Host : BaseActivity(), CoroutineScope by MainScope()

  private val fixture = ServerFixture().also { it.saveProfile() }

  @After
  fun stop() = fixture.stop()

  private fun <T> Host.run(block: suspend CoroutineScope.() -> T): Result<T> {
    val job = async { runCatching { block() } }
    until("the link handled") { job.isCompleted }
    @Suppress("OPT_IN_USAGE")
    return job.getCompleted()
  }

  @Test
  fun linkByTitleOpensItsFormAndOtherLinksNothing() {
    val host = Robolectric.buildActivity(Host::class.java).create().get()
    val helper = ViewerLaunchHelper(host, ConnectionConfig.load(), false, null)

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
