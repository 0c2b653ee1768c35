package com.ralralio.cotg.library

import com.ralralio.widget.RalralioSwipeRefreshLayout
import kotlinx.coroutines.launch

/**
 * Pull to refresh on the library: checks for pending downloads, then hides the spinner.
 */
class LibrarySwipeRefreshListener(private val activity: LibraryBaseActivity,
		private val swipeLayout: RalralioSwipeRefreshLayout) : RalralioSwipeRefreshLayout.OnRefreshListener {
	override fun onRefresh() {
		activity.scope.launch {
			activity.handleUserRequestCheckDownloads()
			swipeLayout.isRefreshing = false
		}
	}
}
