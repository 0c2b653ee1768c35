/*
 * Builds the preference screen from R.xml.preferences and adjusts it from stored settings.
 * onCreatePreferences removes single preferences or whole categories by key and wires click
 * handlers. onResume registers a change listener and refreshes the enabled state of the
 * auto-download frequency and the log viewer, and onPause unregisters the listener. Every lookup
 * by key goes through applyToMatchingPreferences, which walks nested groups depth-first.
 */
package com.ralralio.cotg

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.ui.CotgActionListener
import app.ui.NoOpClickListener
import app.ui.SettingsPrefListener
import app.util.AutoDownloadSettings
import app.util.DialogUtils
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.logging.LogViewActivity
import kotlin.math.max
import app.util.AppPrefs

/**
 * Settings fragment.
 */

class SettingsFragment : PreferenceFragmentCompat() {

    companion object {

        /**
         * Always returns true, so the click counts as handled even when the host is not a
         * BaseActivity and no dialog appears. OK goes to CotgActionListener, and cancel does
         * nothing.
         */
        fun SettingsFragment.onClearCachePreferenceClick(p: Preference): Boolean {
            val act = activity as? BaseActivity
            if (act != null) {
                DialogUtils.buildDialog(act, R.string.clear_cache_warning, null) {
                    builder.setPositiveButton(android.R.string.ok, CotgActionListener(act))
                    builder.setNegativeButton(android.R.string.cancel, NoOpClickListener())
                }.builder.show()
            }
            return true
        }

        // Runs the action on the first preference under this group (searched recursively) whose key
        // matches and for which the action returns true.
        private fun PreferenceGroup.applyToMatchingPreferences(
            matchingKey: String,
            isFiltered: (PreferenceGroup, Preference) -> Boolean
        ): Boolean {
            // A child group is searched before its later siblings. A key match whose action
            // returns false does not stop the search. Returning right after a successful action
            // means a removal never leaves this loop walking over shifted indices.
            for (index in 0 until preferenceCount) {
                val woi = getPreference(index)
                val key = woi.key
                if (key != null && key == matchingKey && isFiltered(this, woi)) {
                    return true
                }
                if (woi is PreferenceGroup && woi.applyToMatchingPreferences(matchingKey, isFiltered)) {
                    return true
                }
            }
            return false
        }

        /**
         * The result of removePreference decides whether the search stops or goes on.
         */
        private object RemovePreference : (PreferenceGroup, Preference) -> Boolean {

            override fun invoke(parent: PreferenceGroup, child: Preference): Boolean =
                parent.removePreference(child)
        }
    }

    /**
     * Kept as a field so the same instance registered in onResume is the one unregistered in
     * onPause.
     */
    private val preferenceChangeListener = SettingsPrefListener(this)

    override fun onResume() {
        super.onResume()

        AppPrefs.get(Cotg.getInstance()).registerOnSharedPreferenceChangeListener(preferenceChangeListener)

        // Both states are re-applied on every resume, because the stored values may have changed
        // while the fragment was paused.
        updateAutoDownloadControls()
        updateViewLogsAvailability()
    }

    override fun onPause() {
        AppPrefs.get(Cotg.getInstance()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)

        super.onPause()
    }

    fun updateAutoDownloadControls() {
        val context = Cotg.getInstance()
        val stringArray = context.resources.getStringArray(R.array.pref_autodl_mode_values)
        // indexOf gives -1 for a stored value missing from the array, and max clamps it to 0. So
        // both an unknown mode and the first-listed mode disable the frequency control, while the
        // third entry gives 2 and enables it.
        val isAutoDownloadDisabled =
            max(
                0,
                stringArray.indexOf(
                    AppPrefs.get(context).getString(
                        AutoDownloadSettings.PrefKeys.autoDlModeKey,
                        context.getString(R.string.pref_autodl_mode_default)
                    )
                )
            ) == 0
        preferenceScreen.applyToMatchingPreferences(AutoDownloadSettings.PrefKeys.autoDlFreqKey) { _, preference ->
            preference.isEnabled = !isAutoDownloadDisabled
            true
        }
    }

    fun updateViewLogsAvailability() {
        Cotg.getInstance().run {
            // The stored retention, or the default string when unset, must parse as an integer.
            // "7" enables the log viewer and "0" disables it.
            val canViewLogs = Integer.parseInt(
                AppPrefs.get(Cotg.getInstance()).getString(AutoDownloadSettings.PrefKeys.logRetentionKey, null) ?: getString(R.string.pref_log_retention_default)
            ) > 0
            preferenceScreen.applyToMatchingPreferences("pref_show_logs") { _, preference ->
                preference.isEnabled = canViewLogs
                true
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // The flag defaults to true when unset, so the frequency preference is removed unless push
        // notifications were explicitly turned off.
        if (AppPrefs.get(Cotg.getInstance()).getBoolean("PushNotifEnabled.store", true)) {
            preferenceScreen.applyToMatchingPreferences(AutoDownloadSettings.PrefKeys.autoDlFreqKey, RemovePreference)
        }

        // Only a true AutoDownloadsOnly argument strips the four categories. SettingsActivity
        // passes null arguments, so it gets the full screen.
        if ((arguments?.getBoolean("AutoDownloadsOnly", false)) == true) {
            preferenceScreen.run {
                applyToMatchingPreferences("pref_category_general", RemovePreference)
                applyToMatchingPreferences("pref_category_viewer", RemovePreference)
                applyToMatchingPreferences("pref_category_logging", RemovePreference)
                applyToMatchingPreferences("pref_category_developer", RemovePreference)
            }
        } else {
            // Returns false, leaving the click unhandled, when the host is not a BaseActivity.
            findPreference<Preference>("pref_show_logs")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                (activity as? BaseActivity)?.let { i ->
                    i.startActivity(Intent(i, LogViewActivity::class.java))
                    true
                } ?: false
            }

            findPreference<Preference>("pref_clear_cache")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onClearCachePreferenceClick(it)
            }

            // A forced log retention locks the retention preference so it cannot be edited.
            findPreference<Preference>(AutoDownloadSettings.PrefKeys.logRetentionKey)?.isEnabled =
                !AppPrefs.get(Cotg.getInstance()).getBoolean("ForcedLogRetention.logging", false)
        }
    }
}
