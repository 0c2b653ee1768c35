/*
 * Shows the settings screen limited to auto-download options, with up navigation. It adds a
 * SettingsFragment to the content frame with the "AutoDownloadsOnly" argument set to true.
 */
package com.ralralio.cotg

import android.os.Bundle
import com.objectiflune.captureonthego.R

class AutoDownloadPrefsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_settings_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another one would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.content_frame,
                    SettingsFragment().apply {
                        arguments = Bundle().apply { putBoolean("AutoDownloadsOnly", true) }
                    }
                )
                .commit()
        }
    }
}
