/*
 * Stores per-user preferences under the key followed by "-" and the user ID. The getters check
 * that user key first, then the plain key, then the given default. The putters write to the user
 * key only when userID is non-empty and to the plain key otherwise. So with an empty ID a getter
 * looks up "key-", which no putter writes, and falls through to the shared value.
 */
package app.util

import android.content.SharedPreferences

/***
 * Per-user preference helpers: a value stored under "key-user" takes
 * precedence over the shared value stored under "key".
 */


fun getUserBoolean(prefs: SharedPreferences,
                   userID: String?, key: String) =
    prefs.getBoolean("$key-$userID", prefs.getBoolean(key, true))
fun getUserInt(prefs: SharedPreferences, userID: String?,
               key: String, default: Int) =
    prefs.getInt("$key-$userID", prefs.getInt(key, default))
fun getUserLong(prefs: SharedPreferences, userID: String?,
                key: String, default: Long) =
    prefs.getLong("$key-$userID", prefs.getLong(key, default))
/**
 * The user value is checked for null and not passed as a default, so a user key stored with a null
 * value still falls back to the shared one.
 */
fun getUserString(prefs: SharedPreferences, userID: String?,
                  key: String?, default: String?) =
    prefs.getString("$key-$userID", null) ?:
    prefs.getString(key, default)

/**
 * Returns the editor for chaining; nothing is saved until the caller applies or commits it.
 */
fun SharedPreferences.Editor.putUserBoolean(
    userID: String?, key: String, value: Boolean
): SharedPreferences.Editor =
    if (userID?.isNotEmpty() == true) {
        this.putBoolean("$key-$userID", value)
    } else {
        this.putBoolean(key, value)
    }

fun SharedPreferences.Editor.putUserInt(
    userID: String?, key: String, value: Int
): SharedPreferences.Editor =
    if (userID?.isNotEmpty() == true) {
        this.putInt("$key-$userID", value)
    } else {
        this.putInt(key, value)
    }

fun SharedPreferences.Editor.putUserLong(
    userID: String?, key: String, value: Long
): SharedPreferences.Editor =
    if (userID?.isNotEmpty() == true) {
        this.putLong("$key-$userID", value)
    } else {
        this.putLong(key, value)
    }

fun SharedPreferences.Editor.putUserString(
    userID: String?, key: String?, value: String?
): SharedPreferences.Editor =
    if (userID?.isNotEmpty() == true) {
        this.putString("$key-$userID", value)
    } else {
        this.putString(key, value)
    }
