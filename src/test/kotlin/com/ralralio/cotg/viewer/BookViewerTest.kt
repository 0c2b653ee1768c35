package com.ralralio.cotg.viewer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import android.view.View
import android.view.WindowManager
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.viewpager.widget.ViewPager
import app.links.PageLink
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.MainActivity
import com.ralralio.cotg.repository.BookItem
import com.ralralio.nbkdoc.TestBook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

/** The book viewer on an installed PDF, opened as the library opens a book. */
@RunWith(RobolectricTestRunner::class)
class BookViewerTest {
  private val app = RuntimeEnvironment.getApplication() as Cotg
  private val user = "reader@example.com"

  @Before
  fun install() {
    keystore.AndroidKeyStoreProvider.install()
    com.ralralio.cotg.forgetFileProviderRoots()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123")
    ConnectionConfig.save(ConnectionConfig(user, "pw", "StoreA", "http://127.0.0.1:1/", false, null, 0))
    // A fresh store banner: the drawer does not fetch it from the (absent) server.
    MainActivity.cacheFileFor(ConnectionConfig.load()).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
    val dir = BookItem.bookDirectory("b1", user).apply { mkdirs() }
    TestBook.make(File(dir, BookItem.formatFileName(1)))
  }

  private fun open(): ActivityController<BookViewer> =
    Robolectric.buildActivity(BookViewer::class.java, app.createViewerIntent("b1", user, "Guide", 1, false)).setup()

  private fun settle(viewer: BookViewer) {
    repeat(5) {
      shadowOf(Looper.getMainLooper()).idle()
      viewer.pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
      viewer.pager.layout(0, 0, 400, 600)
    }
  }

  private fun popupList(): ListView {
    val content = shadowOf(app).latestPopupWindow.contentView
    return (if (content is ViewAnimator) content.getChildAt(content.childCount - 1) else content).findViewById(R.id.list_content)
  }

  /** Pages in the pager, the seek bar, the labels, sharing, the last page kept for the next opening. */
  @Test
  fun readsPagesAndKeepsTheLastOne() {
    AppPrefs.get(app).edit().putBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, true).commit()
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      assertTrue(viewer.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
      assertEquals(3, viewer.pager.adapter!!.count)
      val seekBar = viewer.findViewById<SeekBar>(R.id.seekbar)
      assertEquals(2, seekBar.max)
      // The seek bar moves the pager once it has rested 800 ms.
      viewer.schedulePageChange(2)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
      settle(viewer)
      assertEquals(2, viewer.pager.currentItem)
      assertEquals(2, seekBar.progress)
      assertEquals("p1", viewer.findViewById<TextView>(R.id.label_page).text.toString())
      // Share hands the PDF to the app that takes it.
      val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
      shadowOf(app.packageManager).addResolveInfoForIntent(send,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
      viewer.onOptionsItemSelected(RoboMenuItem(R.id.mitem_share))
      val shared = shadowOf(viewer).nextStartedActivity
      assertEquals("application/pdf", shared.type)
      assertEquals("content", shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
      controller.pause().stop()
    }
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      assertEquals(2, viewer.pager.currentItem)
    }
  }

  /** The contents popup lists the outline; a chapter goes to its page. */
  @Test
  fun tableOfContentsGoesToAChapter() {
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      viewer.onOptionsItemSelected(RoboMenuItem(R.id.mitem_toc))
      val list = popupList()
      assertEquals(listOf("Intro", "Body"), (0 until list.adapter.count).map { ((list.adapter.getItem(it)) as com.ralralio.nbkdoc.Outline.OutlineItem).title })
      list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
      settle(viewer)
      assertEquals(1, viewer.pager.currentItem)
    }
  }

  /** The bookmark menu adds the page on screen; the next opening lists it and goes to it. */
  @Test
  fun bookmarksAreAddedListedAndFollowed() {
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      viewer.onOptionsItemSelected(RoboMenuItem(R.id.mitem_bookmark))
      val list = popupList()
      assertEquals("Add a bookmark", (list.adapter.getView(0, null, list).findViewById<TextView>(R.id.label_title)).text.toString())
      list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
      assertEquals(listOf(0), viewer.document.bookmarks)
      viewer.goToHyperlink(PageLink(2))
      settle(viewer)
      viewer.onOptionsItemSelected(RoboMenuItem(R.id.mitem_bookmark))
      val menu = popupList()
      // Add, previous bookmark, separator, the bookmark on page i.
      assertEquals(4, menu.adapter.count)
      menu.performItemClick(menu.adapter.getView(3, null, menu), 3, 3)
      settle(viewer)
      assertEquals(0, viewer.pager.currentItem)
    }
  }

  /** A search lists the hits with their pages and highlights them; options change the hits. */
  @Test
  fun searchListsAndHighlightsHits() {
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      viewer.onSearchRequested()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
      val panel = viewer.searchPanel!!
      panel.searchView!!.setQuery("hello", true)
      repeat(100) { if (panel.searchTask?.isRunning() == true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
      settle(viewer)
      assertEquals(listOf("Hello", "hello"), panel.results.map { it.label })
      panel.selectResult(1)
      settle(viewer)
      assertEquals(1, viewer.pager.currentItem)
      // Match case leaves the capital one.
      panel.onOptionChanged(1)
      panel.searchView!!.setQuery("Hello", true)
      repeat(100) { if (panel.searchTask?.isRunning() == true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
      assertEquals(listOf("Hello"), panel.results.map { it.label })
    }
  }

  /** A link on the page goes to its target; Back returns to where it was followed from. */
  @Test
  fun linksGoToTheirPageAndBackReturns() {
    open().use { controller ->
      val viewer = controller.get()
      settle(viewer)
      val page = viewer.currentState.currentPages.single()
      val link = viewer.document.renderPage(0)!!.hotspots.value
      viewer.onHotspotTapped(link[0], page)
      settle(viewer)
      assertEquals(2, viewer.pager.currentItem)
      viewer.onBackPressed()
      settle(viewer)
      assertEquals(0, viewer.pager.currentItem)
      // A web link opens in the app that takes it.
      shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, link[1].uri),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
      viewer.onHotspotTapped(link[1], page)
      val started = shadowOf(viewer).nextStartedActivity
      assertEquals("http://localhost/info", started.data.toString())
      // A mailto link starts the send with its CC as mail apps read it.
      shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("message/rfc822"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
      viewer.onHotspotTapped(viewer.document.renderPage(1)!!.hotspots.value.single(), page)
      val mail = shadowOf(viewer).nextStartedActivity
      assertEquals(listOf("harbour@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
      assertEquals(listOf("pilot@example.org"), mail.getStringArrayExtra(Intent.EXTRA_CC)?.toList())
    }
  }
}
