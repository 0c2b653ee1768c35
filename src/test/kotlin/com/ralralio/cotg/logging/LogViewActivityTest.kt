/*
 * Tests the log viewer screen against two entries in the operation log: a login success dated a
 * minute ago and a download error dated now. The test saves a profile, writes both entries and
 * opens the activity. It then reads the adapter's descriptions three times: in the default
 * newest-first order, after a tap on the time header, and after the filter dialog picks downloads.
 * Logging and list loading run asynchronously, so each check goes through settle.
 */
package com.ralralio.cotg.logging

import android.os.Looper
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The log viewer lists the user's entries, sorts by a header, filters by action. */
@RunWith(RobolectricTestRunner::class)
class LogViewActivityTest {
    /**
     * Idles the main looper and compares, up to 200 times with 10 ms sleeps; the final assert
     * reports the last value seen if it never matched.
     */
    private fun <T> settle(expected: T, actual: () -> T) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (actual() == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, actual())
    }

    @Test
    fun entriesShowSortAndFilter() {
        keystore.AndroidKeyStoreProvider.install()
        ConnectionConfig.save(ConnectionConfig("viewer@example.com", "pw", "StoreA", "http://127.0.0.1:1/", false, null, 0))
        // Dated a minute back, so the error entry written next comes first in newest-first order.
        OperationLogs.logSuccess(LogAction.LOGIN, LogSource.USER_ACTION, "signed in", "viewer@example.com", Date(System.currentTimeMillis() - 60_000))
        OperationLogs.logErrorWithDefaults(LogSource.SCHEDULED, LogAction.DOWNLOAD, "Delivery guide", "viewer@example.com")
        // Gives the background writes a head start; settle still polls after the activity opens.
        Thread.sleep(200)
        Robolectric.buildActivity(LogViewActivity::class.java).setup().use { controller ->
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        fun descriptions() = (list.adapter as LogAdapter).entries.map { it.description }
        settle(listOf("Delivery guide", "signed in"), ::descriptions)

        // A second tap on the time header turns the order around.
        activity.findViewById<android.view.View>(R.id.header_timestamp).performClick()
        settle(listOf("signed in", "Delivery guide"), ::descriptions)

        // Filtering on downloads keeps one row and names the filter in the title.
        val filter = LogFilterFragment()
        // commitNow creates the dialog at once, so it can be read on the next line.
        activity.supportFragmentManager.beginTransaction().add(filter, "action_filter").commitNow()
        // Checking the download button applies the filter, and settle waits for the list to
        // shrink.
        filter.dialog!!.findViewById<RadioGroup>(R.id.radio_group).check(R.id.check_download)
        settle(listOf("Delivery guide"), ::descriptions)
        assertEquals("Operation logs - Download", activity.title.toString())
        }
    }
}
