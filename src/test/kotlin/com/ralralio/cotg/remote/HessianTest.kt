/*
 * Tests the Hessian codec with byte streams built by hand and by Hessian.writeValue. Round trips
 * cover scalars, maps, lists, arrays and null. Two tests check the exact bytes of strings and
 * binary data, including chunking for long values. A final test checks how readResponse unwraps a
 * reply, turns a fault into the exception that the caller's factory builds, and rejects an
 * unsupported version.
 */
package com.ralralio.cotg.remote

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The codec's encode and decode rules, both ways. */
class HessianTest {
    /**
     * Writes each value in turn; closing the DataOutputStream flushes it before the bytes are
     * taken.
     */
    private fun encode(vararg values: Any?) = ByteArrayOutputStream().also { out ->
        DataOutputStream(out).use { dos -> values.forEach { Hessian.writeValue(dos, it) } }
    }.toByteArray()

    private fun roundTrip(value: Any?): Any? {
        val input = DataInputStream(encode(value).inputStream())
        // The first byte is the type tag, which readValue takes separately from the rest of the
        // stream.
        return Hessian.readValue(input, input.readUnsignedByte())
    }

    @Test
    fun scalarsAndContainersSurviveARoundTrip() {
        val date = Date(1_700_000_000_000L)
        val map = mapOf("n" to 7, "l" to 8L, "d" to 1.5, "t" to true, "date" to date, "none" to null,
            "list" to listOf("a", 2), "ints" to listOf(1, 2))
        assertEquals(map, roundTrip(map))
        // Primitive and object arrays decode as lists, and a Short comes back as an Int.
        assertEquals(listOf(1, 2), roundTrip(intArrayOf(1, 2)))
        assertEquals(listOf("x", "y"), roundTrip(arrayOf("x", "y")))
        assertEquals(3, roundTrip(3.toShort()))
        assertNull(roundTrip(null))
    }

    @Test
    fun textIsUtf8ByCharAndLongValuesAreChunked() {
        // 40,000 extra chars exceed one chunk, so the string is written in pieces.
        val text = "é€\uD83D\uDE00" + "z".repeat(40000)
        assertEquals(text, roundTrip(text))
        // 'é' is C3 A9; the length counts chars
        assertArrayEquals(byteArrayOf('S'.code.toByte(), 0, 1, 0xC3.toByte(), 0xA9.toByte()), encode("é"))
        // Lowercase 's' marks a chunk that more chunks follow.
        assertEquals('s'.code.toByte(), encode(text)[0])
        // Byte values wrap every 256, so the data is not uniform across chunk boundaries.
        val bytes = ByteArray(40000) { it.toByte() }
        assertArrayEquals(bytes, roundTrip(bytes) as ByteArray)
        assertEquals('b'.code.toByte(), encode(bytes)[0])
    }

    @Test
    fun replyGivesItsValueOrThrowsTheFault() {
        // A reply is 'r', version 1.0, the value, then 'z'.
        val ok = byteArrayOf('r'.code.toByte(), 1, 0) + encode("done") + byteArrayOf('z'.code.toByte())
        assertEquals("done", Hessian.readResponse(DataInputStream(ok.inputStream())) { IllegalStateException(it) })
        // A fault is 'f' with key/value pairs, then the closing markers; the factory receives the
        // message text.
        val fault = byteArrayOf('r'.code.toByte(), 1, 0, 'f'.code.toByte()) + encode("message", "bad (7)") +
            byteArrayOf('z'.code.toByte(), 'z'.code.toByte())
        val e = runCatching { Hessian.readResponse(DataInputStream(fault.inputStream())) { IllegalStateException(it) } }
        assertEquals("bad (7)", e.exceptionOrNull()?.message)
        // Major version 2 is rejected before any value is read.
        val wrongVersion = byteArrayOf('r'.code.toByte(), 2, 0, 'N'.code.toByte())
        assertEquals("Invalid response from server",
            runCatching { Hessian.readResponse(DataInputStream(wrongVersion.inputStream())) { null } }.exceptionOrNull()?.message)
    }
}
