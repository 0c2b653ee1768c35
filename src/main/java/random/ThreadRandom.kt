package random

import random2.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A [RandomBase] implementation that uses a [java.util.concurrent.ThreadLocalRandom] under the hood.
 */
internal class ThreadRandom : RandomBase() {
    /**
     * Read on each access, so every calling thread gets its own generator.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
