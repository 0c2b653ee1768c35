package app.util

import android.content.SharedPreferences

/**
 * The app's preferences (minimal until the shared helpers arrive: the members the annotation
 * editor calls).
 */
object AppPrefs {
  @JvmStatic
  fun SharedPreferences.putInt(key: String, value: Int) = edit().putInt(key, value).apply()
}
