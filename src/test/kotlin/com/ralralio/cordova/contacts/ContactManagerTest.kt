/*
 * Tests ContactManager through a BridgePage, with ContactsProviderStandIn registered for
 * ContactsContract's authority before each test. The tests cover save, search, pick and remove on
 * one set of contacts, a search refused for lack of permission, and the same plugin reached from a
 * page through a second CordovaNative on its own WebView. Answers are compared as status ordinals
 * and messages, and refusals come back as a numeric code in the message.
 */
package com.ralralio.cordova.contacts

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract
import android.webkit.WebView
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.CordovaNative
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactManagerTest {
    private val ok = PluginResult.Status.OK.ordinal
    private val page by lazy { BridgePage() }
    private val plugin by lazy { page.plugin("Contacts", ::ContactManager) }

    @Before
    fun provider() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Builds a one-element phoneNumbers array of type and value.
     */
    private fun phone(type: String, value: String) = JSONArray().put(JSONObject().put("type", type).put("value", value))

    @Test
    fun savesSearchesPicksAndRemoves() {
        // save answers the stored contact with its id and rawId, and a displayName joined from the
        // given and family names.
        val saved = page.call(plugin, "save", JSONObject()
            .put("name", JSONObject().put("givenName", "Ada").put("familyName", "Byron"))
            .put("phoneNumbers", phone("mobile", "555 0100")))
        assertEquals(ok, saved.status)
        val contact = saved.message as JSONObject
        assertEquals("Ada Byron", contact.getString("displayName"))
        page.call(plugin, "save", JSONObject().put("displayName", "Grace Hopper").put("phoneNumbers", phone("work", "555 0200")))

        // The search takes the fields to return and an options object; the filter "0100" matches
        // only the first contact's number.
        val found = page.call(plugin, "search", JSONArray(listOf("displayName", "phoneNumbers")), JSONObject().put("filter", "0100"))
        assertEquals(ok, found.status)
        val contacts = found.message as JSONArray
        assertEquals(1, contacts.length())
        assertEquals(contact.getString("id"), contacts.getJSONObject(0).getString("id"))
        assertEquals("mobile", contacts.getJSONObject(0).getJSONArray("phoneNumbers").getJSONObject(0).getString("type"))

        // Saving it again with its rawId replaces the fields given and keeps the others
        val changed = page.call(plugin, "save", JSONObject().put("rawId", contact.getString("rawId"))
            .put("phoneNumbers", phone("home", "555 0300"))).message as JSONObject
        assertEquals("Ada Byron", changed.getString("displayName"))
        assertEquals("555 0300", changed.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"))
        assertEquals(1, changed.getJSONArray("phoneNumbers").length())

        // The picker answers with the contact's content URI, built from its id; the pick then
        // answers that contact with the same rawId.
        page.activityResult = {
            Activity.RESULT_OK to Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getLong("id")))
        }
        assertEquals(contact.getString("rawId"), (page.call(plugin, "pickContact").message as JSONObject).getString("rawId"))

        // one contact at most unless options.multiple
        assertEquals(1, (page.call(plugin, "search", JSONArray(listOf("*")), JSONObject().put("filter", "")).message as JSONArray).length())
        assertEquals(ok, page.call(plugin, "remove", contact.getString("id")).status)
        // With multiple set, only the contact that was not removed remains.
        val all = page.call(plugin, "search", JSONArray(listOf("*")), JSONObject().put("filter", "").put("multiple", true)).message as JSONArray
        assertEquals(listOf("Grace Hopper"), (0 until all.length()).map { all.getJSONObject(it).getString("displayName") })
        // Picking the removed contact finds no raw contact: error 0
        val picked = page.call(plugin, "pickContact")
        // For an error the message is the numeric code alone, not an object.
        assertEquals(PluginResult.Status.ERROR.ordinal to 0, picked.status to picked.message)
    }

    @Test
    fun searchWithoutReadPermissionFailsWith20() {
        // An empty granted array refuses read permission, so the search fails with code 20.
        page.granted = emptyArray()
        val result = page.call(plugin, "search", JSONArray(listOf("*")), JSONObject().put("filter", "Ada"))
        assertEquals(PluginResult.Status.ERROR.ordinal to 20, result.status to result.message)
    }

    @Test
    fun thePageReachesContactsThroughTheBridge() {
        // A separate WebView and CordovaNative share the page as host, so each answer shows up in
        // this WebView's shadow and not in the page's own view.
        val webView = WebView(page.activity)
        val bridge = CordovaNative(page, webView, { null }, { _, _, _ -> null })
        bridge.exec("Contacts", "save", "Contacts1", JSONArray().put(JSONObject().put("displayName", "Ada")).toString())
        // A successful save's script has the success flag true, status 1, and an object as its
        // message.
        page.until { shadowOf(webView).lastEvaluatedJavascript?.startsWith("cordova.callbackFromNative('Contacts1',true,1,{") == true }
        // a pick the user denies the permission for fails with 20, as the other actions do: cordova.js calls back only on OK or a failure
        page.granted = emptyArray()
        bridge.exec("Contacts", "pickContact", "Contacts2", "[]")
        page.until { shadowOf(webView).lastEvaluatedJavascript?.startsWith("cordova.callbackFromNative('Contacts2',") == true }
        // The whole script is checked: the success flag false, the message 20, and a final false,
        // so the callback is not kept.
        assertEquals("cordova.callbackFromNative('Contacts2',false,9,20,false);", shadowOf(webView).lastEvaluatedJavascript)
    }
}
