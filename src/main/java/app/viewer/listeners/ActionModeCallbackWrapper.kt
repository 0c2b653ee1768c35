package app.viewer.listeners

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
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
                                ) : ActionMode.Callback {
    /**
     * Every call is forwarded here unchanged; only onDestroyActionMode adds behaviour.
     */
    private val delegate: ActionMode.Callback

    init {
        delegate = callback
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = delegate.onActionItemClicked(mode, item)

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = delegate.onCreateActionMode(mode, menu)

    override fun onDestroyActionMode(mode: ActionMode) {
        // The delegate runs first, then only GENERIC_TOOL falls back to NORMAL. Any other mode set
        // in the meantime is kept.
        delegate.onDestroyActionMode(mode)
        if (fragment.viewerMode == BookNavigator.ViewerMode.GENERIC_TOOL) {
            fragment.viewerMode = BookNavigator.ViewerMode.NORMAL
        }
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = delegate.onPrepareActionMode(mode, menu)
}
