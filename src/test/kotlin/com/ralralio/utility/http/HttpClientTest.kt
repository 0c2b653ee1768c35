/*
 * Starts a JDK HttpServer on a free loopback port before each test and calls the app's HttpClient
 * inside onIo. The server echoes the method, the X-Test header and the request body, so a test can
 * read back exactly what the client sent; the path /missing answers 404.
 */
package com.ralralio.utility.http

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper turns (the Cronet installer answers there). */
fun <T> onIo(block: suspend CoroutineScope.() -> T): T {
    // Every 5 ms the loop idles the main looper so work posted there runs, and it stops once the
    // job is done. getCompleted then returns the result or rethrows the exception from block.
    val job = GlobalScope.async(Dispatchers.IO, block = block)
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    @Suppress("OPT_IN_USAGE")
    return job.getCompleted()
}

/** GET and POST through the app's HttpClient, on the Cronet stand-in, to a server on loopback. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val input = ex.requestBody.readBytes()
            val found = ex.requestURI.path != "/missing"
            // A GET with header h1 answers "GET h1 " and nothing more. A POST without the header
            // answers "POST  " followed by its body, which is why there are two spaces.
            val answer = (ex.requestMethod + " " + (ex.requestHeaders.getFirst("X-Test") ?: "") + " ").toByteArray() + input
            ex.sendResponseHeaders(if (found) 200 else 404, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private val client get() = HttpClient.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun getAndPostCarryHeadersAndBodies() {
        val got = onIo { client.get("$base/a") { it("X-Test", "h1") }.use { it.statusCode to it.awaitBody()!!.decodeToString() } }
        assertEquals(200 to "GET h1 ", got)
        val posted = onIo { client.post("$base/b", "body".toByteArray(), null).use { it.awaitBody()!!.decodeToString() } }
        assertEquals("POST  body", posted)
    }

    @Test
    fun getIntoFileFailsOnHttpErrorAndRemovesTheFile() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "x.bin").apply { writeText("old") }
        val error = onIo { runCatching { client.getIntoFile("$base/missing", file, null) }.exceptionOrNull() }
        assertTrue(error is HttpStatusException)
        assertFalse(file.exists())
    }
}
