/*
 * Fixes the step at 1, so membership is a plain inclusive test, and equality, hashing and text
 * leave the step out.
 */
package app.progression

class IntRange(
  first: Int,
  last: Int
) : IntProgression(
  first,
  last,
  1
) {
  /**
   * Any two empty ranges are equal, for example 5..2 and 1..0, and only another IntRange can
   * match.
   */
  override fun equals(other: Any?): Boolean =
    other is IntRange && (isEmpty() && other.isEmpty() ||
        first == other.first && last == other.last)

  operator fun contains(value: Int):Boolean =
    first <= value && value <= last



  override fun hashCode(): Int =
    if (isEmpty()) -1 else (31 * first + last)

  override fun isEmpty(): Boolean =
    first > last

  override fun toString(): String =
    "$first..$last"

  /**
   * 1..0 is empty because first exceeds last.
   */
  companion object {
    /** An empty range of values of type Int. */
    val EMPTY = IntRange(1, 0)
  }
}
