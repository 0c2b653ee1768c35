package app.util

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The latest past occurrence of a logout schedule, the rule the logout check rests on. */
class TimeSpecPreviousTimeTest {
    @Test
    fun previousTimeIsTheLatestOccurrenceNotAfterNow() {
        val now = System.currentTimeMillis()
        val (daily, monthly, past, future) = TimeSpec.parse("T08:00Z --01T00:00Z 2020-01-01T00:00Z 2999-01-01T00:00Z")
        val day = daily.previousTime()!!
        assertTrue(day <= now && day > now - 86400000)
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = day }
        assertEquals(8, utc.get(Calendar.HOUR_OF_DAY))
        utc.timeInMillis = monthly.previousTime()!!
        assertEquals(1, utc.get(Calendar.DAY_OF_MONTH))
        assertTrue(utc.timeInMillis <= now && utc.timeInMillis > now - 32L * 86400000)
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2020, 0, 1) }.timeInMillis, past.previousTime())
        assertNull(future.previousTime())
    }
}
