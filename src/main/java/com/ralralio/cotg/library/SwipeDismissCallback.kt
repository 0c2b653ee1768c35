/*
 * Handles a swipe gesture on a library row. If the row's swipe layout is closed, the swipe is
 * reported to the listener along with the row's holder; otherwise the layout is closed. It always
 * returns true.
 */
package com.ralralio.cotg.library

import com.ralralio.utility.swipedismiss.SwipeDismissLayout
import com.ralralio.utility.swipedismiss.SwipeDismissListener

class SwipeDismissCallback(
        listener: LibraryItemViewHolder.ItemActionListener,
        val holder: LibraryItemViewHolder
) : SwipeDismissListener() {
    val listener: LibraryItemViewHolder.ItemActionListener = listener

    override fun onSwipeDismiss(view: SwipeDismissLayout): Boolean {
        if (view.openStatus == SwipeDismissLayout.Status.Close) {
            listener.onItemSwipe(view.context, holder)
        } else {
            view.close(true, true)
        }
        return true
    }
}
