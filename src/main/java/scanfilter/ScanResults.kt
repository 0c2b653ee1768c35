/*
 * Builds the JSON reading for an NFC intent by walking every NdefMessage in the intent's NDEF
 * extra and turning each record into JSON with recordToJson. When a filter is given, records that
 * fail matches are left out, and a reading with no records left becomes null. The serial number
 * comes from the tag's id bytes as colon-separated hex. error wraps any throwable in an error
 * result for the page.
 */
package scanfilter

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.util.Base64
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an NFC intent into the page's reading, in Web NFC's shape:
 * {serialNumber, message: {records: [{recordType, mediaType, id, encoding, lang, data (base64)}]}}.
 */
object ScanResults {

    /** The reading of the intent, or null when a filter is given and no record matches it. */
    fun parse(intent: Intent, filter: ScanFilter?): JSONObject? {
        val records = JSONArray()
        @Suppress("DEPRECATION")
        intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.forEach { message ->
            (message as NdefMessage).records.forEach { record ->
                val json = recordToJson(record)
                // The filter is checked against the record's JSON, so it compares recordType
                // values such as "text" or "url", not raw TNF numbers.
                if (filter == null || matches(json, filter)) records.put(json)
            }
        }
        // Without a filter, an intent carrying no NDEF messages still yields a reading with an
        // empty records array.
        if (filter != null && records.length() == 0) return null
        // The id extra is used first and the Tag extra's id second; with neither, serialNumber is
        // left as an empty string.
        @Suppress("DEPRECATION")
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.id
        // Each id byte becomes two lowercase hex digits joined by colons, so bytes 0x04 and 0xA2
        // give "04:a2".
        return JSONObject()
            .put("serialNumber", id?.joinToString(":") { "%02x".format(it) } ?: "")
            .put("message", JSONObject().put("records", records))
    }

    /**
     * A blank filter field matches any record; optString gives an empty string for a missing key,
     * so a non-blank field never matches a record that lacks that key.
     */
    private fun matches(record: JSONObject, filter: ScanFilter) =
        (filter.id.isEmpty() || filter.id == record.optString("id")) &&
            (filter.recordType.isEmpty() || filter.recordType == record.optString("recordType")) &&
            (filter.mediaType.isEmpty() || filter.mediaType == record.optString("mediaType"))

    private fun recordToJson(record: NdefRecord): JSONObject {
        val json = JSONObject()
        // data starts as the raw payload and is replaced below for text and URI records; whatever
        // it holds at the end is what gets base64-encoded.
        var data = record.payload ?: ByteArray(0)
        // The type bytes are decoded with the platform default charset; the result serves as the
        // media type, the external type name or the suffix of other well-known types.
        val type = String(record.type ?: ByteArray(0))
        when (record.tnf) {
            NdefRecord.TNF_WELL_KNOWN -> when {
                record.type.contentEquals(NdefRecord.RTD_TEXT) && data.isNotEmpty() -> {
                    // Status byte: bit 7 marks UTF-16, the low 6 bits the length of the language code
                    val status = data[0].toInt()
                    // For example, status 0x02 gives UTF-8 and a two-byte language code at bytes 1
                    // and 2, with the text starting at byte 3.
                    val langLength = status and 0x3F
                    json.put("recordType", "text")
                        .put("encoding", if (status and 0x80 != 0) "utf-16be" else "utf-8")
                        .put("lang", String(data, 1, langLength, Charsets.US_ASCII))
                    // Only the text itself stays in data, without the status byte or the language
                    // code.
                    data = data.copyOfRange(1 + langLength, data.size)
                }
                record.type.contentEquals(NdefRecord.RTD_URI) -> {
                    json.put("recordType", "url")
                    // toUri expands the record's prefix code into the full URI, so data holds the
                    // whole URI text rather than the raw payload.
                    data = record.toUri().toString().toByteArray()
                }
                else -> json.put("recordType", ":$type")
            }
            NdefRecord.TNF_ABSOLUTE_URI -> {
                json.put("recordType", "absolute-url")
                data = record.toUri().toString().toByteArray()
            }
            // For MIME records the type bytes are the media type, for example "text/plain".
            NdefRecord.TNF_MIME_MEDIA -> json.put("recordType", "mime").put("mediaType", type)
            // External types pass through unchanged as the recordType, in their domain:type form.
            NdefRecord.TNF_EXTERNAL_TYPE -> json.put("recordType", type)
            NdefRecord.TNF_EMPTY -> json.put("recordType", "empty")
            else -> json.put("recordType", "unknown")
        }
        // An id is set only when the record has a non-empty one, so matches treats it as missing
        // otherwise.
        record.id?.takeIf { it.isNotEmpty() }?.let { json.put("id", String(it)) }
        // NO_WRAP keeps the base64 text on one line without line breaks.
        return json.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
    }

    /** A failure to read or to start reading, as the page's NotReadableError. */
    fun error(t: Throwable): PluginResult = PluginResult(PluginResult.Status.ERROR,
        JSONObject().put("error", "NotReadableError").put("description", t.message ?: t.javaClass.name))
}
