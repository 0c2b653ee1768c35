/*
 * Pairs a cursor position with a slot, active when (currentIndex % 3) * 3 equals slot, e.g. index
 * 4 matches slot 3.
 */
package app.cache

class PageCursor(val pageCount: Int, val startPage: Int, val slot: Int, val flags: Int) {

    var currentIndex: Int = -1

    fun isSlotActive() = (currentIndex != -1)
            && slot == (currentIndex % 3 * 3)

    override fun toString() = currentIndex.toString() + "|" + flags
}
