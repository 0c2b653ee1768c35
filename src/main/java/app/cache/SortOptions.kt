/*
 * Supplies SortFragment with three sort choices, where position i in sortCodes, sortOrders and
 * sortTitleRes describes the same choice.
 */
package app.cache

import app.util.SortFragment
import com.objectiflune.captureonthego.R

class SortOptions : SortFragment(sortCodes, sortOrders, sortTitleRes) {
    companion object {
        // sort keys for date, title and author
        val sortCodes = intArrayOf(1, 2, 5)
        val sortOrders = intArrayOf(17, 18, 21)
        val sortTitleRes = intArrayOf(R.string.sort_by_date, R.string.sort_by_title, R.string.sort_by_author)
    }
}
