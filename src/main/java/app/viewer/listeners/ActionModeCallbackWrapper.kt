package app.viewer.listeners

import android.view.MenuItem
import androidx.appcompat.view.menu.f_2
import com.ralralio.cotg.viewer.FormSearchCallback
import com.ralralio.cotg.viewer.FormViewerFragment
import com.ralralio.cotg.viewer.navigation.BookNavigator

/**
 * A wrapper of [FormSearchCallback] that resets the viewer mode of the fragment when the action
 * mode ends.
 *
 * @param callback the real callback of the action mode.
 */
class ActionModeCallbackWrapper(callback: FormSearchCallback,
                                private val fragment: FormViewerFragment
                                ) : j.a_2.a_3 {
    /**
     * Every call is forwarded here unchanged; only d adds behaviour.
     */
    private val delegate: j.a_2.a_3

    init {
        delegate = callback
    }

    override fun b(mode: j.a_2, item: MenuItem): Boolean = delegate.b(mode, item)

    override fun c(mode: j.a_2?, menu: f_2): Boolean = delegate.c(mode, menu)

    override fun d(mode: j.a_2) {
        // The delegate runs first, then only GENERIC_TOOL falls back to NORMAL. Any other mode set
        // in the meantime is kept.
        delegate.d(mode)
        if (fragment.viewerMode == BookNavigator.ViewerMode.GENERIC_TOOL) {
            fragment.viewerMode = BookNavigator.ViewerMode.NORMAL
        }
    }

    override fun g(mode: j.a_2, menu: f_2): Boolean = delegate.g(mode, menu)
}
