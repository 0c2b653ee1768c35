/*
 * Drives the "DatePicker" plugin through a BridgePage. Each test queues a "show" call, waits until
 * the plugin's dialog is the latest one shown, presses one of its buttons and reads back the
 * result the page received for that call id. Dates go in as year/month/day/hour/minute with a
 * 1-based month. The time test changes the JVM's default time zone, so restoreZone runs after
 * every test to put the system default back.
 */
package com.ralralio.cordova.datepicker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DatePickerTest {
    private val page = BridgePage()
    private val plugin = page.plugin("DatePicker", ::DatePicker)

    @Test
    fun picksADate() {
        val id = page.exec(plugin, "show", "date", "2024/3/5/10/30")
        page.until { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The 3 for March in the request shows up as 2 because the picker counts months from 0.
        assertEquals(2, dialog.datePicker.month)
        // Month 11 here comes back as 12 in the reply, so the plugin's answer uses 1-based months
        // again.
        dialog.datePicker.updateDate(2024, 11, 24)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("2024/12/24", page.resultOf(id).message)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(null)

    @Test
    fun picksATimeOrIsCancelled() {
        // At two hours ahead of GMT, the 9:00 local time asked for below is 07:00 in UTC, which is
        // what the reply's "T07:00:" check expects.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        val id = page.exec(plugin, "show", "time", "2024/3/5/9/0")
        page.until { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(page.resultOf(id).message as String, (page.resultOf(id).message as String).contains("T07:00:"))

        val cancelled = page.exec(plugin, "show", "time", "2024/3/5/9/0")
        // This waits on isShowing rather than on the dialog's type, because the latest dialog is
        // already a TimePickerDialog from the first call.
        page.until { ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling is reported as an ERROR result carrying the message "cancel", not as an empty
        // success.
        assertEquals(PluginResult.Status.ERROR.ordinal, page.resultOf(cancelled).status)
        assertEquals("cancel", page.resultOf(cancelled).message)
    }
}
