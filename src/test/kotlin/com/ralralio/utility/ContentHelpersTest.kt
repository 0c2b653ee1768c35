package com.ralralio.utility

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class ContentHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fileUrisAreReadSizedNamedTypedAndCopied() {
        val src = File(app.cacheDir, "scan.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        val uri = Uri.fromFile(src)
        assertEquals(5L, getFileSize(app, uri))
        assertEquals("scan.png", getDisplayName(app, uri))
        assertEquals("image/png", getContentType(app, uri))
        assertEquals(src.path, getFilePath(app, uri))
        assertArrayEquals(src.readBytes(), openInputStream2(app, uri).use { it.readBytes() })
        val dst = runBlocking { copyContentTo(app, uri, File(app.cacheDir, "copy.png")) }
        assertArrayEquals(src.readBytes(), dst.readBytes())
        assertNull(getFilePath(app, Uri.parse("https://localhost/a.png")))
    }

    @Test
    fun datesAreStoredInSecondsAndBoundariesAreRandomAlphanumerics() {
        assertEquals(1234L, DateConverter.toEpochSeconds(Date(1_234_999L)))
        assertNull(DateConverter.toEpochSeconds(null))
        assertEquals("00ff10", DateConverter.toHexString(byteArrayOf(0, -1, 16)))
        val boundary = DateConverter.randomString(Random(1), 16)
        assertEquals(16, boundary.length)
        assert(boundary.all { it.isLetterOrDigit() })
        assert(boundary != DateConverter.randomString(Random(2), 16))
    }
}
