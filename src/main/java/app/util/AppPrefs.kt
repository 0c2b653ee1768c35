package app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's default preferences, the file the settings screen writes.
 */
object AppPrefs {
	@JvmStatic
	fun get(ctx: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

	@JvmStatic
	fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

	@JvmStatic
	fun putLong(prefs: SharedPreferences, key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
