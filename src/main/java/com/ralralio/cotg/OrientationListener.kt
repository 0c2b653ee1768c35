/*
 * Runs once on the next global layout pass: it unregisters itself, then has the dialog resize its
 * window for the captured orientation.
 */
package com.ralralio.cotg

import android.content.res.Configuration
import android.view.ViewTreeObserver

class OrientationListener(val observer: ViewTreeObserver, val dialog: ServerConfigDialog, val configuration: Configuration) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        observer.removeOnGlobalLayoutListener(this)
        dialog.resizeWindow(configuration.orientation)
    }
}
