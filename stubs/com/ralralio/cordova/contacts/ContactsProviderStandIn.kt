/*
 * Serves raw contacts and data rows from an in-memory SQLite database.
 */
package com.ralralio.cordova.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Stands in for the system's contacts provider, which Robolectric lacks: raw contacts (each its own
 * aggregate contact) and their data rows, with the queries, inserts and deletes that ContactQueries
 * and ContactManager issue. Tests register it with Robolectric.setupContentProvider.
 */
class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type, account_name)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, is_primary INTEGER, " +
            (1..15).joinToString(", ") { "data$it" } + ")")
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id " +
            "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id")
        return true
    }

    private fun isData(uri: Uri) = uri.pathSegments.first() == Data.CONTENT_URI.lastPathSegment

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(if (isData(uri)) "view_data" else "raw_contacts", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow(if (isData(uri)) "data" else "raw_contacts", null, values)
        // Each raw contact becomes its own contact here, unlike the system provider, which
        // aggregates raw contacts.
        if (!isData(uri)) db.execSQL("UPDATE raw_contacts SET ${RawContacts.CONTACT_ID} = _id WHERE _id = ?", arrayOf(id))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (isData(uri)) return db.delete("data", selection, selectionArgs)
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $selection)", selectionArgs)
        return db.delete("raw_contacts", selection, selectionArgs)
    }

    /**
     * Changes nothing and returns 0, unlike the system provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
