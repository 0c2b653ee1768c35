/*
 * Passes seek bar events to the viewer: user drags schedule a page change, and toolbar auto-hide
 * pauses during a touch and restarts when it ends.
 */
package app.viewer.listeners

import android.widget.SeekBar
import com.ralralio.cotg.viewer.BookViewer

/**
 * Class for callbacks from the viewer's seek bar.
 */
class ViewerSeekListener(internal val viewer: BookViewer) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code arrives with fromUser false and is ignored, so updating the bar
        // does not loop back into a page change.
        if (fromUser) {
            viewer.schedulePageChange(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        viewer.cancelAutoHideToolbars()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        viewer.startAutoHideToolbars()
    }
}
