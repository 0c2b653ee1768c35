package com.ralralio.cotg.viewer

import kotlinx.coroutines.delay

internal suspend fun BookViewer.notifyPageBecomeCurrent() {
    // On attend que la liste des pages courantes ne soit plus vide, puis on met à jour
    // chaque PageView selon qu'elle en fait partie ou non.
    var current = currentState.currentPages
    // Polls every 500 ms with no limit, and returns only once document is non-empty or the
    // coroutine is cancelled.
    while (current.isEmpty()) {
        delay(500)
        current = currentState.currentPages
    }
    currentState.nearbyPages.forEach { page -> if (current.contains(page)) page.endSearch() else page.releaseSurface() }
}
