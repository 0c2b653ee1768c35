package app.util

import com.ralralio.cotg.Cotg
import com.objectiflune.captureonthego.R

/***
 * Obtains user's prefs related to the download scheduling feature.
 */

object AutoDownloadSettings {

    object PrefKeys {
        /**
         * Keys are looked up from string resources once, on first access to PrefKeys, and keep
         * those values for the life of the process.
         */
        @JvmField val autoDlModeKey = Cotg.appContext.getString(R.string.prefkey_autodl_mode)
        @JvmField val autoDlFreqKey = Cotg.appContext.getString(R.string.prefkey_autodl_freq)
        @JvmField val openUponDownloadKey = Cotg.appContext.getString(R.string.prefkey_open_upon_download)
        @JvmField val noSleepKey = Cotg.appContext.getString(R.string.prefkey_no_sleep)
        @JvmField val nightModeKey = Cotg.appContext.getString(R.string.prefkey_night_mode)
        @JvmField val webviewConsoleKey = Cotg.appContext.getString(R.string.prefkey_webview_console)
        @JvmField val logRetentionKey = Cotg.appContext.getString(R.string.prefkey_log_retention)
    }

    /**
     * @return The selected value for automatic download mode, as an index
     * to the list of available auto-download modes as defined in
     * `R.array.pref_autodl_mode_values`, or 0 if it is not in that list
     */
    fun getAutoDownloadMode(): Int {
        val context = Cotg.appContext
        // indexOf gives -1 when the stored string is not one of the values, and coerceAtLeast(0)
        // turns that into the first mode.
        return context.resources.getStringArray(R.array.pref_autodl_mode_values)
            .indexOf(AppPrefs.get(context)
                .getString(PrefKeys.autoDlModeKey,
                    context.getString(R.string.pref_autodl_mode_default))).coerceAtLeast(0)
    }

    /**
     * Return preference for auto-download frequency.
     * @return the stored auto-download frequency, or its default value
     */
    fun getAutoDownloadFrequency(): Long {
        val context = Cotg.appContext
        val pref =
            AppPrefs.get(context).getString(PrefKeys.autoDlFreqKey, null) ?:
            context.getString(R.string.pref_autodl_freq_default)
        // Only a missing key falls back to the default. A stored empty or non-numeric string makes
        // toInt throw NumberFormatException.
        return pref.toInt().toLong()
    }

    /**
     * Return a toggle for push notifications.
     * @return `true` if push notifications are enabled (the default), `false`
     * if the user disabled them
     */
    fun isPushNotifEnabled() =
        AppPrefs.get(Cotg.appContext).getBoolean("PushNotifEnabled.store", true)

    /**
     * Stores the log retention preference.
     */
    fun setLogRetention(retention: Int) {
        AppPrefs.get(Cotg.appContext).edit()
            .putString(PrefKeys.logRetentionKey, retention.toString())
            .apply()
    }
}
