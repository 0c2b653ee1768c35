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

    /** An instance of [java.util.Random]. */
    abstract val impl: java.util.Random
}
