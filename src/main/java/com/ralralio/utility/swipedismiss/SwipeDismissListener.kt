package com.ralralio.utility.swipedismiss

/**
 * Told when a row is tapped; returns true when it handled the tap.
 */
abstract class SwipeDismissListener {
    open fun onSwipeDismiss(view: SwipeDismissLayout): Boolean = false
}
