/*
 * Runs the "Notification" plugin's alert, confirm, prompt and beep actions as a page would call
 * them. Each dialog action is queued with exec, the shown AlertDialog is found through
 * ShadowDialog, and a button press or cancel produces the result checked for that call id. Button
 * labels come in as a JSONArray, and answers report a 1-based button index, with 0 meaning that no
 * button was pressed.
 */
package com.ralralio.cordova.dialogs

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val page = BridgePage()
    private val notification = page.plugin("Notification", ::Notification)

    /**
     * exec returns before the plugin has put the dialog on screen, so this waits until the latest
     * dialog is a showing AlertDialog.
     */
    private fun shown(): AlertDialog {
        page.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun alertConfirmAndPrompt() {
        val alert = page.exec(notification, "alert", "Saved", "Form", "OK")
        shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The alert's single button is placed as the neutral one and reports 0.
        assertEquals(0, page.resultOf(alert).message)

        val confirm = page.exec(notification, "confirm", "Send?", "Form", JSONArray(listOf("Yes", "No")))
        // The negative button holds the second label, "No", and comes back as index 2.
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(2, page.resultOf(confirm).message)

        val prompt = page.exec(notification, "prompt", "Name?", "Form", JSONArray(listOf("OK", "Cancel")), "anon")
        // The prompt's EditText is the first child of the first child of the dialog's custom
        // frame, and it is reached by that path.
        val dialog = shown()
        (dialog.findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.view.ViewGroup)
            .getChildAt(0).let { (it as EditText).setText("Ann") }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val answer = page.resultOf(prompt).message as JSONObject
        // The positive button holds the first label, so buttonIndex is 1, and input1 carries the
        // typed text.
        assertEquals(1, answer.getInt("buttonIndex"))
        assertEquals("Ann", answer.getString("input1"))
    }

    @Test
    fun dismissedPromptGivesTheDefault() {
        val prompt = page.exec(notification, "prompt", "Name?", "Form", JSONArray(listOf("OK")), "anon")
        // Cancelling without any button gives buttonIndex 0, and input1 falls back to the default
        // text "anon".
        shown().cancel()
        val answer = page.resultOf(prompt).message as JSONObject
        assertEquals(0, answer.getInt("buttonIndex"))
        assertEquals("anon", answer.getString("input1"))
        // beep with a count of 2 completes in the same call with OK.
        assertEquals(PluginResult.Status.OK.ordinal, page.call(notification, "beep", 2).status)
    }
}
