/*
 * Walks from first by step until it reaches last exactly; pending stays true until last is
 * returned, then hasNext turns false.
 */
package app.progression

import java.util.NoSuchElementException

class IntProgressionIterator(first: Int, val last: Int, val step: Int) : IntIterator() {
    var pending: Boolean =
        if (step > 0) first <= last else first >= last
    var nextValue = if (!pending) last else first

    override fun hasNext(): Boolean =
        pending


    override fun nextInt(): Int {
        val value = nextValue
        // Stops only on equality, so last must be reachable: first 1, last 7, step 3 gives 1, 4,
        // 7.
        if (value == last) {
            if (!pending) throw NoSuchElementException()
            pending = false
        }
        else {
            nextValue += step
        }
        return value
    }
}
