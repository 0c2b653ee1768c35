/*
 * Waits 500 ms, then sets thumbHelper as the gallery's item selection listener.
 */
package com.ralralio.cotg.viewer

import android.widget.Gallery
import kotlinx.coroutines.delay

internal suspend fun BookViewer.attachThumbnailListener(thumbBrowser: Gallery) {
    delay(500)
    thumbBrowser.onItemSelectedListener = thumbHelper
}
