/*
 * Schedules a viewer page change with the selected spinner position used directly as the page.
 */
package app.viewer.listeners

import android.view.View
import android.widget.AdapterView
import com.ralralio.cotg.viewer.BookViewer

/**
 * Changes the viewer's page when an item is selected.
 */
class ViewerSpinnerListener(private val viewer: BookViewer) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) =
            viewer.schedulePageChange(position)

    /**
     * With nothing selected, the current page stays as it is.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
