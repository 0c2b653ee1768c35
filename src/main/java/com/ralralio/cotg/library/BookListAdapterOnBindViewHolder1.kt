package com.ralralio.cotg.library

import com.ralralio.utility.swipedismiss.SwipeDismissLayout

/**
 * Callable only from a coroutine or another suspend function.
 */
suspend fun resetSwipeLayout(swipeLayout: SwipeDismissLayout) {

    // Reset swiping behavior
    swipeLayout.close(false, true)
}
