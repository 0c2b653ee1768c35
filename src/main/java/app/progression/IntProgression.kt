package app.progression

import app.math.ProgressionUtil

/**
 * A progression of values of type `Int`.
 *
 * @param first the first element in the progression
 * @param last the bound from which the last element of the progression is computed
 * @param step the step of the progression, must be non-zero
 *
 */
open class IntProgression(
    val first: Int,
    last: Int,
    val step: Int
) : Iterable<Int>  {
    /**
     * Runs before last is computed, so a zero or Int.MIN_VALUE step never reaches the last-element
     * calculation.
     */
    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        // toString negates a negative step, and -Int.MIN_VALUE overflows back to Int.MIN_VALUE.
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
    }
    /**
     * The last element in the progression.
     */
    val last: Int = ProgressionUtil.progressionLastElement(
        first,
        last,
        step
    )

    /**
     * Checks if the progression is empty.
     *
     * Progression with a positive step is empty if its first element is greater than the last element.
     * Progression with a negative step is empty if its first element is less than the last element.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    /**
     * All empty progressions are equal whatever their bounds, so 1..0 equals 5..2 step 1.
     */
    override fun equals(other: Any?): Boolean =
        other is IntProgression && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last && step == other.step)

    /**
     * Empty progressions share -1 to stay consistent with equals. Example: first 1, last 3, step 1
     * gives (31+3)*31+1 = 1055.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1
        else (((31 * first) + last) * 31 + step)

    override fun toString(): String =
        if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    /**
     * Returns an iterator that iterates through elements of the progression.
     */
    final override fun iterator(): Iterator<Int> =
        newIterator()

    fun newIterator(): IntProgressionIterator =
        IntProgressionIterator(
            first,
            last,
            step
        )
}
