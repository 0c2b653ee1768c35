package random2

import kotlin.random.Random

/**
 * An abstract base for a [Random] that delegates to a [java.util.Random].
 */
internal abstract class RandomBase : Random() {
    /**
     * impl is read on every call, so a per-thread impl is honoured.
     */
    public override fun nextInt(): Int = impl.nextInt()

    /** The upper [bitCount] bits of the next int; 0 when [bitCount] is 0. */
    public override fun nextBits(bitCount: Int): Int = impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    /** An instance of [java.util.Random]. */
    abstract val impl: java.util.Random
}
