/*
 * Swaps the download button for an indeterminate progress bar and a cancel button, then starts
 * downloading and installing the fragment's bundle, with progress reported back to the fragment.
 */
package com.ralralio.cotg.store

import android.view.View
import android.widget.ProgressBar
import com.ralralio.cotg.library.LibraryService

/** Download (or retry) button of a bundle's details: starts the download and shows its progress. */
class DepotDownloadClickListener(
    private val progressBar: ProgressBar,
    private val cancelButton: View,
    private val button: View,
    private val fragment: DepotItemInfoFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        button.visibility = View.GONE
        val item = fragment.bookItem
        LibraryService.startDownloadAndInstall(item, false, fragment::updateDownloadProgress)
        // The listener, when set, is told with the same item as soon as startDownloadAndInstall
        // returns.
        fragment.listener?.onBookRemoved(item)
    }
}
