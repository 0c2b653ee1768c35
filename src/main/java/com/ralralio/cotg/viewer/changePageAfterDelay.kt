package com.ralralio.cotg.viewer

import kotlinx.coroutines.delay

private suspend fun BookViewer.changePageAfterDelay(index: Int) {
    // Cancelling during this 800 ms wait skips both steps below.
    delay(800)
    pageChangeJob = null
    state.goToPage(index)
}
