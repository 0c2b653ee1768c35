/*
 * Reacts to settings changes by matching the changed key against known preference keys and
 * applying only that setting's effect. Auto-download keys reschedule the periodic download job and
 * the download checker and refresh the fragment's controls; night mode and webview console keys
 * re-apply app-wide settings. The log-retention key has its value written back into the list
 * preference and refreshes log availability, and the forced-retention flag enables or disables
 * that preference.
 */
package app.ui;

import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppPrefs;
import app.util.AutoDownloadSettings;

import com.ralralio.cotg.BaseActivity;
import com.ralralio.cotg.Cotg;
import com.ralralio.cotg.SettingsFragment;
import com.ralralio.cotg.store.BgDownloadService;
import com.objectiflune.captureonthego.R;

import java.util.Objects;

public final class SettingsPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsFragment fragment;

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SettingsFragment settingsFragment = this.fragment;
        // Changing either the mode or the frequency reschedules both the background job and the
        // download checker, so they keep using the same settings.
        if (Objects.equals(key, AutoDownloadSettings.PrefKeys.autoDlModeKey) || Objects.equals(key, AutoDownloadSettings.PrefKeys.autoDlFreqKey)) {
            BgDownloadService.DownloadJobScheduler.INSTANCE.schedulePeriodic(Cotg.Companion.getApp());
            Cotg.Companion.getApp().getDownloadChecker().updateScheduling();
            // The mode enables or disables the frequency setting.
            settingsFragment.updateAutoDownloadControls();
        } else if (Objects.equals(key, AutoDownloadSettings.PrefKeys.autoDlModeKey)) {
            settingsFragment.updateAutoDownloadControls();
        } else if (Objects.equals(key, AutoDownloadSettings.PrefKeys.nightModeKey)) {
            // Night mode is applied to the whole application, not just this fragment.
            BaseActivity.NightModeInitializer.apply(Cotg.Companion.getApp());
        } else if (Objects.equals(key, AutoDownloadSettings.PrefKeys.webviewConsoleKey)) {
            Cotg cotg5 = Cotg.Companion.getApp();
            // Debug settings are re-read from the stored preferences rather than taken from the
            // changed value alone.
            cotg5.applyDebugSettings(AppPrefs.get(cotg5));
        } else {
            String retentionKey = AutoDownloadSettings.PrefKeys.logRetentionKey;
            if (Objects.equals(key, retentionKey)) {
                ListPreference listPreference = settingsFragment.findPreference(retentionKey);
                if (listPreference != null) {
                    // When nothing is stored, the default comes from a string resource; either
                    // value must parse as an integer, otherwise parseInt throws
                    // NumberFormatException.
                    String string = AppPrefs.get(Cotg.Companion.getApp()).getString(retentionKey, null);
                    if (string == null) {
                        string = Cotg.Companion.getApp().getString(R.string.pref_log_retention_default);
                    }
                    // Parsing and re-formatting turns the value into plain integer text, so "07"
                    // becomes "7" before it is set on the list.
                    listPreference.setValue(String.valueOf(Integer.parseInt(string)));
                }
                settingsFragment.updateViewLogsAvailability();
            } else if (Objects.equals(key, "ForcedLogRetention.logging")) {
                Preference preference = settingsFragment.findPreference(retentionKey);
                if (preference != null) {
                    // While forced retention is on, the retention preference is disabled; a
                    // missing flag counts as false, leaving it enabled.
                    preference.setEnabled(!AppPrefs.get(Cotg.Companion.getApp()).getBoolean("ForcedLogRetention.logging", false));
                }
            }
        }
    }

    public SettingsPrefListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
