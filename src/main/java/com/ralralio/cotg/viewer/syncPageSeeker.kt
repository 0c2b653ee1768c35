/*
 * Sets the seek bar's progress to the pager's current item index.
 */
package com.ralralio.cotg.viewer

import android.widget.SeekBar

fun BookViewer.syncPageSeeker(pageSeeker: SeekBar) {
    pageSeeker.progress = pager.currentItem
}
