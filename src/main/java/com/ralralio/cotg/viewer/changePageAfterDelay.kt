/*
 * After an 800 ms pause, clears pageChangeJob, then moves the pager to index.
 */
package com.ralralio.cotg.viewer

import kotlinx.coroutines.delay

internal suspend fun BookViewer.changePageAfterDelay(index: Int) {
    delay(800)
    pageChangeJob = null
    pager.currentItem = index
}
