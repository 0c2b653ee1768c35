package com.ralralio.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The pull-to-refresh container of the library and the store.
 */
class RalralioSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {
    /** The listener that the screens hand to setOnRefreshListener. */
    interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener
}
