/*
 * Mutable Int holder whose equality and hash follow the current value, so mutating one used as a
 * hash key breaks lookups.
 */
package app.util

class MutableInt {
    var value = 0
    override fun toString(): String {
        return "MutableInt(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MutableInt) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        return value
    }
}
