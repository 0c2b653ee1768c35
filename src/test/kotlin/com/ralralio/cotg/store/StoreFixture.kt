package com.ralralio.cotg.store

import android.os.Looper
import com.ralralio.cotg.ServerFixture
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** The stand-in server with cat's login saved. */
open class StoreFixture {
    private lateinit var fixture: ServerFixture
    protected val server: ContentServer get() = fixture.server
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val looper get() = shadowOf(Looper.getMainLooper())
    protected val user = "cat@example.com"

    @Before
    fun start() {
        fixture = ServerFixture()
        fixture.saveProfile(user, "secret3")
    }

    @After
    fun stop() = fixture.stop()

    /** Runs the main looper (its clock too) until [read] gives [expected], at most about 15 s of its time. */
    protected fun <T> waitFor(expected: T, read: () -> T) {
        repeat(300) {
            looper.idleFor(Duration.ofMillis(50))
            if (read() == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, read())
    }
}
