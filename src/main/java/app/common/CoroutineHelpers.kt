package app.common

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * The global error sink: set by the Application to report caught failures, or left null.
 */
var exceptionReporter: ((Throwable) -> Unit)? = null

object CoroutineHelpers {
  /** A document's own settings (last page, page mode, thumbnail height) for one user. */
  fun getBookPrefs(context: Context, bundleId: String, user: String): SharedPreferences =
    context.getSharedPreferences("book.$bundleId.$user", Context.MODE_PRIVATE)

  /** A document's bookmarks for one user. */
  fun getSyncPrefs(context: Context, bundleId: String, user: String): SharedPreferences =
    context.getSharedPreferences("sync.$bundleId.$user", Context.MODE_PRIVATE)

  /** Low-res page previews are shown first, except on a device short of memory. */
  fun canLoadThumbnails(context: Context): Boolean =
    context.getSystemService(ActivityManager::class.java)?.isLowRamDevice != true

  /** A time in ms as m:ss, e.g. 83000 as 1:23. */
  fun formatTime(ms: Long): String {
    val seconds = ms / 1000
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
  }
}
