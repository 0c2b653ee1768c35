/*
 * Drives the CotgHost plugin of a viewer opened by OpenedForm through the Cordova exec bridge, and
 * reads each reply back from the callbackFromNative script the viewer evaluates. Calls that answer
 * at once go through exec, which issues the call and then waits for its reply. pickFile is split
 * into call, startedForResult and answer, because its reply only comes after the picker's result
 * is delivered. The calls depend on their order: hasDocument is checked before and after
 * downloadDocument, and openDocument comes after the download.
 */
package com.ralralio.cotg.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralralio.cordova.PluginResult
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

/** The CotgHost plugin an opened form reaches through `_cordovaNative`: other documents, picked files, its context. */
@RunWith(RobolectricTestRunner::class)
class CotgHostPluginTest {
    /**
     * A fresh opened form for each test instance; stop closes it, which destroys the activity and
     * stops the fixture's server.
     */
    private val form = OpenedForm()

    @After
    fun stop() = form.close()

    @Test
    fun formReachesDocumentsFilesAndItsContext() {
        // The status in the callback script is the ordinal of PluginResult.Status, so OK is
        // compared as its ordinal.
        val ok = PluginResult.Status.OK.ordinal
        val info = JSONObject(form.exec("CotgHost", "getCotgInfo", "[]").message)
        assertEquals("StoreA", info.getString("repositoryIdentifier"))
        assertEquals(USER, info.getString("loginIdentifier"))
        assertEquals("form-1", info.getString("documentIdentifier"))

        // message is the raw text after the status in the script, so boolean answers arrive as the
        // literal text false or true.
        assertEquals("false", form.exec("CotgHost", "hasDocument", """["doc-1"]""").message)
        // The download goes through the fixture's server, so it gets a 30 second wait instead of
        // the default 10.
        assertEquals(ok, form.exec("CotgHost", "downloadDocument", """["doc-1"]""", 30000).status)
        assertEquals("true", form.exec("CotgHost", "hasDocument", """["doc-1"]""").message)
        assertEquals(ok, form.exec("CotgHost", "openDocument", """["doc-1"]""").status)
        // openDocument answers OK and starts the book viewer, whose intent carries the document's
        // cotg URI.
        val viewer = shadowOf(form.activity).nextStartedActivity
        assertEquals(Uri.parse("cotg://viewform/doc-1"), viewer.data)
        assertEquals("com.ralralio.cotg.viewer.BookViewer", viewer.component!!.className)

        // a file picked in the system picker is copied into the form's folder under a fresh name
        val source = File(form.fixture.app.cacheDir, "note.txt").apply { writeText("hello") }
        // pickFile hands back only its callback id here; no reply is sent until the picker's
        // result comes in.
        val id = form.call("CotgHost", "pickFile", "[false]")
        val picker = form.startedForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Delivering RESULT_OK with the source file's URI is what lets the plugin copy the file
        // and answer.
        shadowOf(form.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        val copy = JSONArray(form.answer(id).message).getJSONObject(0)
        assertEquals("note.txt", copy.getString("name"))
        // The size is the byte count of "hello", 5.
        assertEquals(5, copy.getInt("size"))
        val copied = File(Uri.parse(copy.getString("url")).path!!)
        assertEquals("hello", copied.readText())
        // The copy sits directly in the folder the viewer fragment keeps as tempFile.
        assertEquals(form.activity.findFormViewerFragment()!!.tempFile, copied.parentFile)
    }
}
