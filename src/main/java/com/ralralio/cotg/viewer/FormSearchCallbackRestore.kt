/*
 * After a 400 ms pause, opens the search keyboard and refills the last non-empty query without
 * submitting it.
 */
package com.ralralio.cotg.viewer

import app.util.showSearchKeyboard
import kotlinx.coroutines.delay

internal suspend fun FormSearchCallback.restoreSearchQuery() {
    delay(400)
    val view = searchView ?: return
    view.showSearchKeyboard()
    if (lastQuery.isNotEmpty()) {
        view.setQuery(lastQuery, false)
    }
}
