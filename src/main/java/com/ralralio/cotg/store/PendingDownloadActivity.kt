/*
 * Lists pending downloads. Each time the screen starts, a coroutine checks the pending downloads
 * again; on any error it falls back to the currently known list. The result goes to a
 * PendingDownloadsFragment, which is updated in place if it is already shown, or otherwise put
 * into the content frame. The activity finishes once the downloads badge count drops to zero.
 */
package com.ralralio.cotg.store

import android.os.Bundle
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.MainActivity
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import app.util.BackPressHandler
import kotlinx.coroutines.launch

class PendingDownloadActivity : MainActivity() {

    override fun onBackPressed() {
        // If any fragment handles back press, don't leave app.
        if ((supportFragmentManager.findFragmentById(R.id.content_frame)?.let {
                // Backpress already handled by fragment
                    (it as? BackPressHandler)?.handleBackPress() == true }) != true)
            // This is reached when there is no fragment, when the fragment is not a
            // BackPressHandler, or when it returned false.
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a valid session no layout is set up.
        if (!requireValidSession(false)) return
        setContentView(R.layout.downloads_activity)
        setupToolbarAndDrawer()
    }

    override fun onStart() {
        super.onStart()
        this.launch {
            val downloads = try {
                Cotg.getInstance().downloadChecker.checkPendingDownloadsManualMode(settings)
            } catch (e: Throwable) {
                // Fall back to the currently known pending downloads.
                Cotg.getInstance().downloadChecker.pendingDownloads.toList()
            }
            onPendingDownloadsChecked(downloads)
        }
    }

    override fun onPendingDownloadsChecked(downloads: List<BookItem>) {
        // A result that arrives after the screen has stopped is dropped; the next onStart runs the
        // check again.
        if (!isStarted) return
            val fm = supportFragmentManager
        val fragment = fm.findFragmentById(R.id.content_frame)
        if (fragment is PendingDownloadsFragment)
            fragment.updateItems(downloads)
        else fm.beginTransaction().replace(R.id.content_frame,
                PendingDownloadsFragment().apply { arguments = Bundle().apply {
                    putParcelableArrayList("items", ArrayList(downloads)) }},
                null).commit()
    }

    /**
     * The empty override stops the base class from starting its own check.
     */
    override fun startPendingDownloadCheck() {
        // Not used here, handled in onStart().
    }

    override fun updateDownloadsBadge(count: Int) {
        super.updateDownloadsBadge(count)
        // An empty download list closes this screen.
        if (count == 0) finish()
    }
}
