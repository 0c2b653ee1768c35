/*
 * After a 500 ms pause, reattaches thumbHelper as the selection listener; a null thumbHelper
 * leaves the listener unchanged.
 */
package com.ralralio.cotg.viewer

import android.widget.Gallery
import kotlinx.coroutines.delay

internal suspend fun BookViewer.restoreThumbListener(thumbBrowser: Gallery) {
    delay(500)
    thumbHelper?.let { thumbBrowser.onItemSelectedListener = it }
}
