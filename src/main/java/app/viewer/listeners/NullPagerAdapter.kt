package app.viewer.listeners

import android.view.View

/**
 * An adapter with no pages.
 */
internal class NullPagerAdapter : i2.a_2() {
    /**
     * Always zero, whatever the state.
     */
    override fun o(): Int = 0

    override fun r(view: View, obj: Any): Boolean = false
}
