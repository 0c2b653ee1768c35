/*
 * Java-callable helpers that get the default SharedPreferences and write one value at a time, each
 * through its own editor.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's one preference store: the default SharedPreferences, which the settings screen writes. */
object AppPrefs {
    @JvmStatic
    fun get(ctx: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * apply updates memory at once and writes to disk in the background, and reports nothing about
     * success.
     */
    @JvmStatic
    fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    @JvmStatic
    fun putInt(prefs: SharedPreferences, key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    @JvmStatic
    fun putLong(prefs: SharedPreferences, key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does.
     */
    @JvmStatic
    fun putString(prefs: SharedPreferences, key: String, value: String?) = prefs.edit().putString(key, value).apply()
}
