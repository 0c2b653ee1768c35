/*
 * Feeds search progress into the viewer's search UI. Each batch of partial results is appended to
 * the SearchPanel's result list, the list is refreshed, and the results callback receives the new
 * total together with that batch. showResults ends a run by writing the result count, filling and
 * fading the progress bar and, when nothing was found and the popover is hidden, showing a centred
 * toast. reset returns the bar, status label, panel state and callback to empty before a new run.
 */
package com.ralralio.cotg.viewer

import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import search.SearchProgressCallback
import search.SearchResult
import app.util.PopoverWindow
import app.util.setAlphaAnimated
import com.objectiflune.captureonthego.R
import kotlin.math.roundToInt

class SearchProgressListener(private val progressBar: ProgressBar, private val rootView: View,
                             private val searchPanel: SearchPanel,
                             private val resultsCallback: SearchPanel.SearchCallback,
                             private val searchView: SearchView,
                             private val popup: PopoverWindow) : SearchProgressCallback {

    override fun onPartialResults(progress: Float, partialResults: List<SearchResult>) {
        // The bar runs on a 0 to 1000 scale, so progress 0.4567 becomes 457.
        progressBar.progress = (1000 * progress).roundToInt()
        // An empty batch only moves the bar.
        if (partialResults.isNotEmpty()) {
            searchPanel.searchProgress = progress
            searchPanel.results.addAll(partialResults)
            searchPanel.notifyDataSetChanged()
            val newMenuState = searchPanel.computeMenuState()
            // The action mode is invalidated only when the computed menu state differs from the
            // one the panel has recorded.
            if (newMenuState != searchPanel.lastMenuState) {
                searchPanel.actionMode?.invalidate()
            }
            resultsCallback.onResultsChanged(searchPanel.results.size, partialResults)
            if (searchView.hasFocus() && !popup.isShowing) {
                searchPanel.showPopover()
            }
        }
    }

    override fun showResults() {
        val resources = rootView.resources
        val statusIndicator = rootView.findViewById<TextView>(R.id.label_status)
        val resultCount = searchPanel.results.size
        val statusText = when (resultCount) {
            0    -> R.string.no_result
            1    -> R.string.one_result
            else -> R.string.n_results
        }
        // The count is passed as the format argument to whichever string was picked.
        statusIndicator.text = resources.getString(statusText, resultCount)
        statusIndicator.visibility = View.VISIBLE
        progressBar.progress = 1000
        progressBar.setAlphaAnimated(0.0f, 1000)
        if (resultCount == 0 && !popup.isShowing) {
            val message = Toast.makeText(searchPanel.navigator.viewer, R.string.no_result,
                Toast.LENGTH_SHORT)
            message.setGravity(Gravity.CENTER, 0, 0)
            message.show()
        }
    }

    override fun reset() {
        progressBar.progress = 0
        progressBar.setAlphaAnimated(1.0f)
        val statusIndicator = rootView.findViewById<View>(R.id.label_status)
        statusIndicator?.visibility = View.INVISIBLE

        searchPanel.searchProgress = 0.0f
        searchPanel.results.clear()
        // -1 leaves no result selected once the list is cleared.
        searchPanel.selectedIndex = -1
        searchPanel.actionMode?.invalidate()
        searchPanel.notifyDataSetChanged()
        resultsCallback.onResultsChanged(0, emptyList())
    }
}
