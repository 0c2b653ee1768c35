/*
 * Shows the settings screen. After MainActivity setup and a passing requireValidSession(false), it
 * inflates the layout, sets up the toolbar and drawer, and adds SettingsFragment.
 */
package com.ralralio.cotg

import android.os.Bundle
import com.objectiflune.captureonthego.R

/**
 * Activity hosting the [SettingsFragment].
 */
class SettingsActivity : MainActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        if (!requireValidSession(false)) {
            return
        }

        setContentView(R.layout.settings_activity)
        setupToolbarAndDrawer()

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (bundle == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.content_frame, SettingsFragment().apply { arguments = null }, null)
                commit()
            }
        }
    }
}
