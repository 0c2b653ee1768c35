/*
 * Runs the "NfcPlugin" scan and push actions against Robolectric's shadow NfcAdapter. The adapter
 * is set up before any test runs. Scans are answered by intents delivered to the page and are
 * checked through the adapter's enabled and disabled activity. Pushes are checked through the push
 * callback the plugin installs. Failures carry a JSONObject whose "error" field names the kind of
 * error.
 */
package com.ralralio.cordova.nfc

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.util.Base64
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class NfcPluginTest {
    private val page = BridgePage()
    private val nfc = page.plugin("NfcPlugin", ::NfcPlugin)
    /**
     * The feature and the hardware are declared first so that getDefaultAdapter returns an adapter
     * to shadow; the adapter is then enabled.
     */
    private val adapter = run {
        shadowOf(page.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)) }
        .also { it.setEnabled(true) }
    private fun error(result: PluginResult) = (result.message as JSONObject).getString("error")

    @Test
    fun scansATag() {
        val scan = page.exec(nfc, "startScan", JSONObject().put("recordType", "text"))
        // Waits for the first result, which keeps the scan's callback open.
        page.until { page.results.size == 1 }
        assertTrue(page.resultOf(scan).keepCallback)
        // Scanning turns on foreground dispatch for the page's activity.
        assertTrue(adapter.enabledActivity === page.activity)
        // A second scan while the first one is running is refused.
        assertEquals("NotAllowedError", error(page.call(nfc, "startScan", JSONObject())))

        val message = NdefMessage(arrayOf(NdefRecord.createMime("a/b", byteArrayOf(1)), NdefRecord.createTextRecord("en", "hi")))
        // The delivered message holds a MIME record and a text record, and the intent also carries
        // the tag id bytes.
        page.deliver(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message)).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(4, -94)))
        val reading = page.results.last().second.message as JSONObject
        // The id bytes become two-digit lowercase hex joined by colons: 4 → 04, and -94 read
        // unsigned is 162 → a2.
        assertEquals("04:a2", reading.getString("serialNumber"))
        val records = reading.getJSONObject("message").getJSONArray("records")
        // The "text" recordType filter keeps only the text record.
        assertEquals(1, records.length())
        assertEquals("en", records.getJSONObject(0).getString("lang"))
        // Record data travels base64-encoded.
        assertEquals("hi", String(Base64.decode(records.getJSONObject(0).getString("data"), 0)))
        // After a reading, foreground dispatch is turned off for the activity again.
        assertTrue(adapter.disabledActivity === page.activity)
    }

    @Test
    fun pushesToAPeerUntilAborted() {
        val records = JSONArray().put(JSONObject().put("recordType", "url").put("data", Base64.encodeToString("https://a.b/".toByteArray(), 0)))
        val push = page.exec(nfc, "pushMessage", "p1", JSONObject().put("records", records), JSONObject().put("target", "peer"))
        // A push to a peer installs a push callback on the adapter.
        assertTrue(adapter.ndefPushMessageCallback != null)
        // abortPush with the id "p1" ends the pending push, whose result then reports AbortError.
        assertEquals(PluginResult.Status.OK.ordinal, page.call(nfc, "abortPush", "p1").status)
        assertEquals("AbortError", error(page.resultOf(push)))

        val empty = JSONObject().put("records", JSONArray())
        // A message with no records fails at once with FormatError.
        assertEquals("FormatError", error(page.call(nfc, "pushMessage", "p2", empty, JSONObject())))
    }
}
