/*
 * Reads and writes Cordova-style contact JSON against the Data rows of the Android contacts
 * provider. kinds and nameColumns map JSON keys to data columns and are used for both reading and
 * writing. searchable maps each searchable field to the MIME type whose data1 a search matches.
 * search collects matching raw contact ids and builds each one through findContact, which folds
 * all Data rows of a raw contact into one JSON object. write inserts or updates a raw contact by
 * replacing whole data kinds, and remove deletes by aggregate contact id.
 */
package contacts

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The page's contacts (the Cordova Contact JSON: id, rawId, displayName, name, nickname, phoneNumbers,
 * emails, addresses, ims, organizations, birthday, note, urls) read from and written to the contacts
 * provider. The contact's id is the aggregate contact's, rawId the raw contact's.
 */
object ContactQueries {

    /** A list field of the contact: its JSON keys against the columns of its data kind; type and pref are common. */
    private class Kind(val field: String, val mimeType: String, val columns: List<Pair<String, String>>, val types: Map<String, Int>)

    /**
     * Each types map turns a JSON type into the provider's type code on write and back on read;
     * unknown types travel as a label in data3.
     */
    private val kinds = listOf(
        Kind("phoneNumbers", Phone.CONTENT_ITEM_TYPE, listOf("value" to Phone.NUMBER),
            mapOf("home" to Phone.TYPE_HOME, "mobile" to Phone.TYPE_MOBILE, "work" to Phone.TYPE_WORK, "other" to Phone.TYPE_OTHER)),
        Kind("emails", Email.CONTENT_ITEM_TYPE, listOf("value" to Email.ADDRESS),
            mapOf("home" to Email.TYPE_HOME, "work" to Email.TYPE_WORK, "other" to Email.TYPE_OTHER, "mobile" to Email.TYPE_MOBILE)),
        Kind("addresses", StructuredPostal.CONTENT_ITEM_TYPE, listOf("formatted" to StructuredPostal.FORMATTED_ADDRESS,
            "streetAddress" to StructuredPostal.STREET, "locality" to StructuredPostal.CITY, "region" to StructuredPostal.REGION,
            "postalCode" to StructuredPostal.POSTCODE, "country" to StructuredPostal.COUNTRY),
            mapOf("home" to StructuredPostal.TYPE_HOME, "work" to StructuredPostal.TYPE_WORK, "other" to StructuredPostal.TYPE_OTHER)),
        Kind("ims", Im.CONTENT_ITEM_TYPE, listOf("value" to Im.DATA),
            mapOf("home" to Im.TYPE_HOME, "work" to Im.TYPE_WORK, "other" to Im.TYPE_OTHER)),
        Kind("organizations", Organization.CONTENT_ITEM_TYPE, listOf("name" to Organization.COMPANY,
            "department" to Organization.DEPARTMENT, "title" to Organization.TITLE),
            mapOf("work" to Organization.TYPE_WORK, "other" to Organization.TYPE_OTHER)),
        Kind("urls", Website.CONTENT_ITEM_TYPE, listOf("value" to Website.URL),
            mapOf("homepage" to Website.TYPE_HOMEPAGE, "blog" to Website.TYPE_BLOG, "profile" to Website.TYPE_PROFILE,
                "home" to Website.TYPE_HOME, "work" to Website.TYPE_WORK, "ftp" to Website.TYPE_FTP, "other" to Website.TYPE_OTHER)),
    )

    /** The name's JSON keys against StructuredName's columns. */
    private val nameColumns = listOf("formatted" to StructuredName.DISPLAY_NAME, "familyName" to StructuredName.FAMILY_NAME,
        "givenName" to StructuredName.GIVEN_NAME, "middleName" to StructuredName.MIDDLE_NAME,
        "honorificPrefix" to StructuredName.PREFIX, "honorificSuffix" to StructuredName.SUFFIX)

    /** The fields a page searches in, each by its kind's first column (data1). */
    private val searchable = mapOf("displayName" to StructuredName.CONTENT_ITEM_TYPE, "name" to StructuredName.CONTENT_ITEM_TYPE,
        "nickname" to Nickname.CONTENT_ITEM_TYPE, "note" to Note.CONTENT_ITEM_TYPE, "birthday" to Event.CONTENT_ITEM_TYPE) +
        kinds.associate { it.field to it.mimeType }

    /**
     * The contacts whose given fields ("*" for all) hold options.filter, each in full or with
     * options.desiredFields only; one at most unless options.multiple.
     */
    fun search(context: Context, fields: JSONArray, options: JSONObject?): JSONArray {
        val names = (0 until fields.length()).map { fields.getString(it) }
        // '*' searches every searchable kind. Unknown field names are dropped, and if none remain
        // the result is empty without a query.
        val mimeTypes = (if ("*" in names) searchable.values else names.mapNotNull { searchable[it] }).distinct()
        val result = JSONArray()
        if (mimeTypes.isEmpty()) return result
        val rawIds = LinkedHashSet<String>()
        // One query matches data1 of the chosen kinds with LIKE %filter%; a missing filter gives
        // %%, which matches every non-null data1. Sorting by raw id and the set give ascending ids
        // without duplicates.
        context.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID),
            "${Data.MIMETYPE} IN (${mimeTypes.joinToString(",") { "?" }}) AND ${Data.DATA1} LIKE ?",
            (mimeTypes + "%${options?.optString("filter") ?: ""}%").toTypedArray(), Data.RAW_CONTACT_ID
        )?.use { while (it.moveToNext()) rawIds += it.getString(0) }
        val desired = options?.optJSONArray("desiredFields")
        for (rawId in rawIds) {
            // Raw contacts with no data rows are skipped.
            val contact = findContact(context, rawId) ?: continue
            // hasPhoneNumber drops contacts that have no phone rows.
            if (options?.optBoolean("hasPhoneNumber") == true && contact.optJSONArray("phoneNumbers") == null) continue
            if (desired != null && desired.length() > 0) {
                // id and rawId are always kept, so a trimmed contact can still be looked up again.
                val wanted = (0 until desired.length()).map { desired.getString(it) } + listOf("id", "rawId")
                contact.keys().asSequence().toList().filter { it !in wanted }.forEach { contact.remove(it) }
            }
            result.put(contact)
            // Without multiple, the loop ends after the first contact is added, so at most one is
            // returned.
            if (options?.optBoolean("multiple") != true) break
        }
        return result
    }

    /** The contact of the raw contact, or null when it has no data. */
    fun findContact(context: Context, rawContactId: String): JSONObject? {
        val contact = JSONObject()
        // Rows come in Data._ID order, so list items keep insertion order, and for single-valued
        // kinds the last row wins.
        context.contentResolver.query(Data.CONTENT_URI, null, "${Data.RAW_CONTACT_ID} = ?", arrayOf(rawContactId), Data._ID)?.use { c ->
            fun text(column: String) = c.getColumnIndex(column).takeIf { it >= 0 && !c.isNull(it) }?.let { c.getString(it) }
            while (c.moveToNext()) {
                // id and rawId are set from every row, so a raw contact with no rows leaves the
                // object empty and gives null.
                contact.put("id", text(Data.CONTACT_ID)).put("rawId", rawContactId)
                when (val mimeType = text(Data.MIMETYPE)) {
                    StructuredName.CONTENT_ITEM_TYPE -> {
                        contact.put("displayName", text(StructuredName.DISPLAY_NAME))
                        contact.put("name", JSONObject().apply { nameColumns.forEach { (key, column) -> put(key, text(column)) } })
                    }
                    Nickname.CONTENT_ITEM_TYPE -> contact.put("nickname", text(Nickname.NAME))
                    Note.CONTENT_ITEM_TYPE -> contact.put("note", text(Note.NOTE))
                    // Only birthday events are read; other event types are ignored.
                    Event.CONTENT_ITEM_TYPE -> if (text(Event.TYPE) == Event.TYPE_BIRTHDAY.toString())
                        contact.put("birthday", text(Event.START_DATE))
                    else -> kinds.firstOrNull { it.mimeType == mimeType }?.let { kind ->
                        val type = text(Data.DATA2)?.toIntOrNull()
                        val item = JSONObject().put("id", text(Data._ID)).put("pref", text(Data.IS_PRIMARY) == "1")
                            .put("type", kind.types.entries.firstOrNull { it.value == type }?.key ?: text(Data.DATA3))
                        kind.columns.forEach { (key, column) -> item.put(key, text(column)) }
                        (contact.optJSONArray(kind.field) ?: JSONArray().also { contact.put(kind.field, it) }).put(item)
                    }
                }
            }
        }
        return if (contact.length() == 0) null else contact
    }

    /**
     * Writes the contact: a new raw contact, or, when it has the rawId of one, that raw contact's
     * fields that the contact gives. Returns the raw contact's id.
     */
    fun write(context: Context, contact: JSONObject): String? {
        val resolver = context.contentResolver
        // An empty or literal 'null' rawId means a new contact; optString gives the text 'null'
        // for a JSON null.
        val given = contact.optString("rawId").takeIf { it.isNotEmpty() && it != "null" }
        // A new raw contact gets no account, as both account columns are null; a failed insert
        // makes write return null.
        val rawId = given ?: resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            putNull(RawContacts.ACCOUNT_TYPE)
            putNull(RawContacts.ACCOUNT_NAME)
        })?.let { ContentUris.parseId(it).toString() } ?: return null

        // For an existing raw contact, every row of the kind is deleted before the insert, so the
        // JSON list replaces the stored one and an empty list clears it. A new contact has nothing
        // to delete.
        fun replace(mimeType: String, rows: List<ContentValues>) {
            if (given != null) resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawId, mimeType))
            rows.forEach {
                it.put(Data.RAW_CONTACT_ID, rawId)
                it.put(Data.MIMETYPE, mimeType)
                resolver.insert(Data.CONTENT_URI, it)
            }
        }

        val name = contact.optJSONObject("name")
        // The name is written when either name or displayName is present.
        if (name != null || contact.has("displayName")) {
            val parts = listOf("honorificPrefix", "givenName", "middleName", "familyName", "honorificSuffix")
                .mapNotNull { name?.optString(it)?.takeIf { s -> s.isNotEmpty() } }
            // The display name is displayName, else name.formatted, else the non-empty parts
            // joined by spaces; e.g. prefix 'Dr' and family name 'Lee' give 'Dr Lee'.
            val displayName = contact.optString("displayName").ifEmpty { name?.optString("formatted").orEmpty() }
                .ifEmpty { parts.joinToString(" ") }
            replace(StructuredName.CONTENT_ITEM_TYPE, listOf(ContentValues().apply {
                // Only non-empty name keys are stored; formatted goes to the display name column
                // but is overwritten by the computed display name on the next line.
                nameColumns.forEach { (key, column) -> name?.optString(key)?.takeIf { it.isNotEmpty() }?.let { put(column, it) } }
                put(StructuredName.DISPLAY_NAME, displayName)
            }))
        }
        // A key that is absent leaves that kind untouched, and a present one replaces it.
        if (contact.has("nickname")) replace(Nickname.CONTENT_ITEM_TYPE, listOf(ContentValues().apply { put(Nickname.NAME, contact.getString("nickname")) }))
        if (contact.has("note")) replace(Note.CONTENT_ITEM_TYPE, listOf(ContentValues().apply { put(Note.NOTE, contact.getString("note")) }))
        if (contact.has("birthday")) replace(Event.CONTENT_ITEM_TYPE, listOf(ContentValues().apply {
            val birthday = contact.get("birthday")
            // A numeric birthday is taken as epoch milliseconds and written as a UTC yyyy-MM-dd
            // date, e.g. 0 gives 1970-01-01; any other value is stored as its text.
            put(Event.START_DATE, if (birthday is Number) SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(birthday.toLong())) else birthday.toString())
            put(Event.TYPE, Event.TYPE_BIRTHDAY)
        }))
        for (kind in kinds) {
            // A list field missing from the JSON keeps its stored rows.
            val items = contact.optJSONArray(kind.field) ?: continue
            replace(kind.mimeType, (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                ContentValues().apply {
                    kind.columns.forEach { (key, column) -> item.optString(key).takeIf { it.isNotEmpty() }?.let { put(column, it) } }
                    // A missing type counts as 'other', and types are matched ignoring case. One
                    // not in the map is stored as code 0 (custom) with its text in data3, e.g.
                    // 'Cottage' on an address.
                    val type = item.optString("type").ifEmpty { "other" }
                    put(Data.DATA2, kind.types[type.lowercase()] ?: 0)
                    if (kind.types[type.lowercase()] == null) put(Data.DATA3, type)
                    // pref true marks the row primary; false or missing gives 0.
                    put(Data.IS_PRIMARY, if (item.optBoolean("pref")) 1 else 0)
                }
            })
        }
        // For an update this is the given rawId, even when no field was written.
        return rawId
    }

    /** Removes the contact's raw contacts; false when it has none. */
    fun remove(context: Context, id: String): Boolean =
        context.contentResolver.delete(RawContacts.CONTENT_URI, "${RawContacts.CONTACT_ID} = ?", arrayOf(id)) > 0
}
