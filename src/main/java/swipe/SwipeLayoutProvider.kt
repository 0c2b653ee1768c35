/*
 * Maps a row's view to its swipe layout, or null when it has none.
 */
package swipe

import android.view.View
import com.ralralio.utility.swipedismiss.SwipeDismissLayout

interface SwipeLayoutProvider {
    fun getSwipeLayout(view: View): SwipeDismissLayout?
}
