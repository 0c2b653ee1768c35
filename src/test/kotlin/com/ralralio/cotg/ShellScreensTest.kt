/*
 * Exercises shell screens under Robolectric: the credits list and its licence rows, the
 * hold-activated command menu, and where NotificationCenter sends errors and server messages. Each
 * screen is built through Robolectric's activity controller inside use, so it is torn down when
 * the block ends; the error test depends on that to reach the notification path. Asynchronous work
 * is awaited with ServerFixture's until helper or by idling the main looper. Notifications are
 * read back from the shadow NotificationManager of the test application.
 */
package com.ralralio.cotg

import android.app.NotificationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.ServerFixture.Companion.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Screens of the shell and the messages they show. */
@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    /**
     * Re-read on every access, so it always names the application Robolectric set up for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh snapshot of posted notifications on each access, so later reads see notifications
     * posted after earlier ones.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A credit row opens to its licence file, which names the licence and where it is published. */
    @Test
    fun creditRowShowsItsLicence() {
        Robolectric.buildActivity(CreditsActivity::class.java).setup().use { controller ->
            val list = controller.get().findViewById<RecyclerView>(R.id.list_view)
            // One row per CREDITS entry.
            assertEquals(CreditsActivity.CREDITS.size, list.adapter!!.itemCount)
            // The click expands the row; the licence text arrives asynchronously, so the row is
            // fetched again on each probe instead of being kept.
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val row = { list.findViewHolderForAdapterPosition(0)!!.itemView }
            until("the licence shows") { row().findViewById<View>(R.id.button_go).visibility == View.VISIBLE }
            val text = row().findViewById<TextView>(R.id.text2).text.toString()
            assertTrue(text, text.contains("Apache License") && text.contains("https://"))
        }
    }

    /** The hidden menu (its switch of the server mode: LoginScreenTest): a short hold opens no menu; the menu's debug password is refused. */
    @Test
    fun hiddenMenuNeedsALongHoldAndRefusesAWrongDebugPassword() {
        Robolectric.buildActivity(CreditsActivity::class.java).setup().use { controller ->
            val screen = controller.get()
            // A host whose login screen is the credits screen and which allows server changes; the
            // consumed and mode-changed callbacks do nothing here.
            val listener = Cotg.instance.SecretCommandTouchListener(object : Cotg.ActivityHost {
                override val loginScreen: BaseActivity get() = screen
                override fun onSecretCommandConsumed() {}
                override fun onServerModeChanged() {}
                override val canChangeServer: Boolean get() = true
            })
            val view = screen.findViewById<View>(R.id.list_view)
            // The event's downTime is 0 and its eventTime is ms, so the hold lasts ms; for
            // example, hold(500) is a 500 ms hold that must open nothing.
            fun hold(ms: Long) = listener.onTouch(view, MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
            assertFalse(hold(500))
            assertTrue(hold(Cotg.SECRET_HOLD_MS))
            // Picks the fourth row of the menu dialog, which this test expects to open the
            // password prompt.
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(3)
            // Lets the prompt dialog be shown before it is read as the latest dialog.
            shadowOf(Looper.getMainLooper()).idle()
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            // Depth-first search of the view tree for its first EditText, or null when there is
            // none.
            fun editIn(v: View): EditText? = v as? EditText
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }
            editIn(prompt.window!!.decorView)!!.setText("secret")
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // A refused password leaves the debug level at 0.
            assertEquals(0, Cotg.instance.debugLevel)
        }
    }

    /** An error shows in the visible screen; with no screen started it becomes a system notification. */
    @Test
    fun errorGoesToVisibleScreenElseToNotification() {
        Robolectric.buildActivity(CreditsActivity::class.java).setup().use {
            // With a screen started, the error is shown as a toast and no notification is posted.
            NotificationCenter.showError("disk full", "nc_download_status")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("disk full", ShadowToast.getTextOfLatestToast())
            assertTrue(notifications.isEmpty())
        }
        // The use block has closed the screen, so the same call now posts exactly one
        // notification.
        NotificationCenter.showError("disk full", "nc_download_status")
        assertEquals(1, notifications.size)
    }

    /** Each server message keeps its own action: their PendingIntents are not reused. */
    @Test
    fun serverMessagesKeepTheirOwnActions() {
        NotificationCenter.showServerMessage("A", "first", "cotg://openform/a")
        NotificationCenter.showServerMessage("B", "second", "cotg://openform/b")
        // Each notification's content PendingIntent is read back through its saved intent;
        // comparing as a set ignores order, and two distinct values show that neither intent
        // replaced the other.
        val actions = notifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("cotg_action") }
        assertEquals(setOf("cotg://openform/a", "cotg://openform/b"), actions.toSet())
    }
}
