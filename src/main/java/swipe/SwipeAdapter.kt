package swipe

import androidx.recyclerview.widget.RecyclerView
import com.ralralio.utility.swipedismiss.SwipeController

/**
 * A list adapter whose rows are swipe layouts, with a controller that keeps one row open at a time.
 */
abstract class SwipeAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>(), SwipeLayoutProvider {
    val swipeController = SwipeController(this)
}
