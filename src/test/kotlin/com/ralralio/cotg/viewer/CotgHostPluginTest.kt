package com.ralralio.cotg.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import com.ralralio.cotg.formsubmit.FormFixture
import com.ralralio.cotg.formsubmit.FormFixture.Companion.USER
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The CotgHost plugin a form reaches through `_cordovaNative`: other documents, picked files, its context. */
@RunWith(RobolectricTestRunner::class)
class CotgHostPluginTest {
    private val fixture = FormFixture()
    private val page = BridgePage()
    private val plugin = page.plugin("CotgHost") { CotgHostPlugin(it, fixture.profile, "form-1") }

    @After
    fun stop() = fixture.stop()

    @Test
    fun formReachesDocumentsFilesAndItsContext() {
        val info = page.call(plugin, "getCotgInfo").message as JSONObject
        assertEquals("StoreA", info.getString("repositoryIdentifier"))
        assertEquals(USER, info.getString("loginIdentifier"))
        assertEquals("form-1", info.getString("documentIdentifier"))

        assertEquals(false, page.call(plugin, "hasDocument", "doc-1").message)
        assertEquals(PluginResult.Status.OK.ordinal, page.finalOf(page.exec(plugin, "downloadDocument", "doc-1"), 30000).status)
        assertEquals(true, page.call(plugin, "hasDocument", "doc-1").message)
        assertEquals(PluginResult.Status.OK.ordinal, page.finalOf(page.exec(plugin, "openDocument", "doc-1")).status)
        val viewer = shadowOf(page.activity).nextStartedActivity
        assertEquals(Uri.parse("cotg://viewform/doc-1"), viewer.data)
        assertEquals("com.ralralio.cotg.viewer.BookViewer", viewer.component!!.className)

        // a picked file is copied into the form's folder under a fresh name
        val source = File(fixture.app.cacheDir, "note.txt").apply { writeText("hello") }
        page.activityResult = { Activity.RESULT_OK to Intent().setData(Uri.fromFile(source)) }
        val copy = (page.call(plugin, "pickFile", false).message as JSONArray).getJSONObject(0)
        assertEquals(Intent.ACTION_GET_CONTENT, page.started.single().action)
        assertEquals("note.txt", copy.getString("name"))
        assertEquals(5, copy.getInt("size"))
        val copied = File(Uri.parse(copy.getString("url")).path!!)
        assertEquals("hello", copied.readText())
        assertEquals(page.tempFile, copied.parentFile)
    }
}
