package app.viewer.listeners

import com.ralralio.cotg.MainActivity

/**
 * A [MainActivity] that ignores requests to open the "viewer" section.
 */
abstract class BaseViewerActivity : MainActivity() {
    override fun shouldSuppressAutoOpen(): Boolean = true

    override fun openSection(actName: String) {
        // Requests for "viewer" are dropped; every other section goes to MainActivity as usual.
        if (actName != "viewer") super.openSection(actName)
    }
}
