package random2

/**
 * Implementation of [RandomBase] backed by a [ThreadLocal] containing instances of
 * [java.util.Random].
 */
internal class ThreadLocalRandomImpl : RandomBase() {
    /** Returns [java.util.Random] instance for random generation in Kotlin. */
    override val impl: java.util.Random
        get() = implStorage.get()

    /** Provides for each thread its separate instance of [java.util.Random]. */
    private val implStorage = object : ThreadLocal<java.util.Random>() {
        // Each thread gets its own java.util.Random on its first access, so no instance is shared
        // between threads.
        override fun initialValue(): java.util.Random = java.util.Random()
    }
}
