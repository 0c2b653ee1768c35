/*
 * Exposes the device's contacts to a web layer. executeAction turns each of four action strings
 * into a background job for search, pick, save or remove. Each job checks a cached permission flag
 * and asks Android for permission only while that flag is still 0. It records the outcome, then
 * calls ContactQueries or the companion helpers. Results go back through CallbackContext, with
 * code 20 for a denied permission, 0 for nothing found, and reportError's codes for exceptions
 * that are caught. The companion helpers take their host or activity as parameters, so they use no
 * instance state.
 */
package com.ralralio.cordova.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.objectiflune.captureonthego.R
import contacts.ContactQueries
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeoutException

class ContactManager(cordova : CordovaHost) : CordovaPluginBase(cordova) {
    // Permission state: 0 = not asked yet, 1 = granted, -1 = denied
    var readPermission = 0
    /**
     * Set only by removeContact. saveContact keeps its own flag in accountsPermission, even though
     * it also asks for WRITE_CONTACTS.
     */
    var writePermission = 0
    /**
     * Set by saveContact. It becomes 1 only when both requested permissions come back in the check
     * result.
     */
    var accountsPermission = 0

    /**
     * Returning true only accepts the action. The reply comes later, from the background job,
     * through callbackContext.
     */
    override fun executeAction(action : String, args : JSONArray, callbackContext : CallbackContext) : Boolean {
        when (action) {
            "search" -> {
                launchInBackground(null) {
                    searchContact(args, callbackContext)
                }
                return true
            }
            "pickContact" -> {
                launchInBackground(null) {
                    pickContact(callbackContext)
                }
                return true
            }
            "save" -> {
                launchInBackground(null) {
                    saveContact(args, callbackContext)
                }
                return true
            }
            "remove" -> {
                launchInBackground(null) {
                    removeContact(args, callbackContext)
                }
                return true
            }
        }
        // An unknown action returns false and sends nothing through callbackContext.
        return false
    }

    private suspend fun pickContact(callbackContext : CallbackContext) {
        val status = PluginResult.Status.ERROR
        // readPermission is shared with searchContact. Once either method records -1, every later
        // pick fails at once with code 20 and no new prompt, for the life of this instance.
        if (readPermission > 0) {
            doPickContack(cordova, callbackContext)
            return
        }
        else if (readPermission < 0) {
            callbackContext.sendPluginResult(PluginResult(status, 20))
            return
        }
        // Passes true as the second argument, while searchContact passes false for the same
        // permission.
        val permResult = cordova.checkPermissions(
            arrayOf(Manifest.permission.READ_CONTACTS), true,
            R.string.permission_contacts_rational
        )
        // Any non-empty result counts as granted.
        if (permResult.isNotEmpty()) {
            readPermission = 1
            doPickContack(cordova, callbackContext)
        }
        else {
            readPermission = -1
            callbackContext.sendPluginResult(PluginResult(status, 20))
        }
    }

    private suspend fun removeContact(args: JSONArray, callbackContext : CallbackContext) {
        // args[0] holds the contact id as a string.
        val id = args.getString(0)

        if (writePermission > 0) {
            try {
                // A false result from remove gives error 0. A thrown exception goes to
                // reportError, so a SecurityException gives 20.
                if (ContactQueries.remove(cordova.activity, id)) {
                    callbackContext.success()
                }
                else {
                    callbackContext.error(0)
                }
            }
            catch (ex : Throwable) {
                reportError(ex, callbackContext)
            }
            return
        }
        else if (writePermission < 0) {
            callbackContext.error(20)
            return
        }
        val permResult = cordova.checkPermissions(
            arrayOf(Manifest.permission.WRITE_CONTACTS), true,
            R.string.permission_contacts_rational
        )
        if (permResult.isNotEmpty()) {
            writePermission = 1
            try {
                if (ContactQueries.remove(cordova.activity, id)) {
                    callbackContext.success()
                }
                else {
                    callbackContext.error(0)
                }
            }
            catch (ex : Throwable) {
                reportError(ex, callbackContext)
            }
        }
        else {
            writePermission = -1
            callbackContext.error(20)
        }
    }

    private suspend fun saveContact(args: JSONArray, callbackContext : CallbackContext) {
        val obj = args.getJSONObject(0)
        if (accountsPermission > 0) {
            writeContact(cordova.activity, obj, callbackContext)
            return
        }
        else if (accountsPermission < 0) {
            callbackContext.error(20)
            return
        }
        val permResult = cordova.checkPermissions(
            arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS), true,
            R.string.permission_contacts_rational
        )
        // Both permissions must be in the result. For example, if only WRITE_CONTACTS comes back,
        // the size is 1, so the flag becomes -1 and the reply is error 20.
        if (permResult.size >= 2) {
            accountsPermission = 1
            writeContact(cordova.activity, obj, callbackContext)
        }
        else {
            accountsPermission = -1
            callbackContext.error(20)
        }
    }

    private suspend fun searchContact(args: JSONArray, callbackContext : CallbackContext) {
        val fields = args.getJSONArray(0)
        // optJSONObject yields null when the second argument is missing or is not an object, and
        // that null is passed to search as it is.
        val searchField = args.optJSONObject(1)

        if (readPermission > 0) {
            try {
                callbackContext.success(ContactQueries.search(cordova.activity, fields, searchField))
            }
            catch (ex : Throwable) {
                reportError(ex, callbackContext)
            }
            return
        }
        else if (readPermission < 0) {
            callbackContext.error(20)
            return
        }
        val permResult = cordova.checkPermissions(
            arrayOf(Manifest.permission.READ_CONTACTS), false,
            R.string.permission_contacts_rational
        )
        if (permResult.isNotEmpty()) {
            readPermission = 1
            try {
                callbackContext.success(ContactQueries.search(cordova.activity, fields, searchField))
            }
            catch (ex : Throwable) {
                reportError(ex, callbackContext)
            }
        }
        else {
            readPermission = -1
            callbackContext.error(20)
        }
    }

    companion object {
        /**
         * Opens the system contact picker and waits for its result. The picked URI's last segment
         * is a contact id, which is mapped to a raw contact id and then loaded with findContact. A
         * cancel or a missing Intent replies NO_RESULT with 0.
         */
        internal suspend fun doPickContack(cordova : CordovaHost, callbackContext : CallbackContext) {
            try {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                val (resultCode, data) = cordova.startActivityForResult(intent);

                if (resultCode != Activity.RESULT_OK || data == null) {
                    callbackContext.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT, 0))
                    return
                }

                // If the URI has no path segment, id is null, and the query below is given the
                // text "null" as its argument.
                val id = data.data?.lastPathSegment

                var foundRawContactId = run {
                    var rawContactId : String? = null
                    // Reads only the first row the cursor returns. With no sort order given, a
                    // contact with several raw contacts yields whichever row comes first. The
                    // result is null if the query returns no cursor or no rows.
                    cordova.activity.contentResolver.query(
                        RawContacts.CONTENT_URI,
                        arrayOf(RawContacts._ID),
                        RawContacts.CONTACT_ID + " = ?",
                        arrayOf(id.toString()),
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val cRawContactId = cursor.getColumnIndex(RawContacts._ID)
                            // getColumnIndex returns -1 when the column is absent, and
                            // rawContactId then stays null.
                            if (cRawContactId >= 0) {
                                rawContactId = cursor.getString(cRawContactId)
                            }
                        }
                    }

                    rawContactId
                }

                var subObj : JSONObject? = null

                // A JSONException from findContact is logged here, so it leaves subObj null and
                // ends as error 0 rather than reaching the outer catch.
                if (foundRawContactId != null) {
                    try {
                        subObj = ContactQueries.findContact(cordova.activity, foundRawContactId)
                    } catch (ex: JSONException) {
                        Log.e("Contact Query", "JSON fail.", ex)
                    }
                }

                if (subObj != null) {
                    callbackContext.success(subObj)
                } else {
                    callbackContext.error(0)
                }
            }
            catch (ex : Throwable) {
                // Unlike the other handlers, this catch replies with the exception's message text
                // instead of a numeric code from reportError.
                callbackContext.error(ex.localizedMessage ?: "Unknown error")
            }
        }

        internal fun writeContact(activity : FragmentActivity, obj : JSONObject, callbackContext: CallbackContext) {
            try {
                // write returns the saved raw contact id or null. The contact is then read back,
                // so the caller gets it as findContact returns it.
                val foundRawContactId = ContactQueries.write(activity, obj)
                var subObj : JSONObject? = null
                if (foundRawContactId != null) {
                    try {
                        subObj = ContactQueries.findContact(activity, foundRawContactId)
                    } catch (ex: JSONException) {
                        Log.e("Contact Query", "JSON fail.", ex)
                    }
                }

                if (subObj != null) {
                    callbackContext.success(subObj)
                } else {
                    callbackContext.error(0)
                }
            }
            catch (ex : Throwable) {
                reportError(ex, callbackContext)
            }
        }

        // Maps an exception to a contact error code
        internal fun reportError(ex : Throwable, callbackContext : CallbackContext) {
            // Branches are tested in order. For example, a FileNotFoundException is an IOException
            // and gives 4, and a SecurityException gives 20, the same code as a denied permission.
            when (ex) {
                is IOException -> callbackContext.error(4)
                is SecurityException -> callbackContext.error(20)
                is TimeoutException -> callbackContext.error(2)
                else -> callbackContext.error(0)
            }
        }
    }
}
