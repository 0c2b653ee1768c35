/*
 * Checks that the Vibration plugin passes the page's duration and pattern on to the shadowed
 * system vibrator, that it cancels, and that a vibrate call without a duration is rejected.
 */
package com.ralralio.cordova.vibration

import android.content.Context
import android.os.Vibrator
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VibrationTest {
    @Test
    fun vibratesAsThePageAsks() {
        val page = BridgePage()
        val plugin = page.plugin("Vibration", ::Vibration)
        val vibrator = shadowOf(page.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals(PluginResult.Status.OK.ordinal, page.call(plugin, "vibrate", 300).status)
        // The shadow is polled until it records the 300 ms, as the test does not rely on the call
        // having reached it yet.
        page.until { vibrator.milliseconds == 300L }

        page.call(plugin, "vibrateWithPattern", JSONArray(listOf(200, 100, 200)), 1)
        page.until { vibrator.pattern?.size == 4 }
        // A leading 0 is put in front of the page's pattern, so the repeat index 1 the page gave
        // becomes 2 in the shifted pattern.
        assertArrayEquals(longArrayOf(0, 200, 100, 200), vibrator.pattern)
        assertEquals(2, vibrator.repeat)

        page.call(plugin, "cancelVibration")
        page.until { !vibrator.isVibrating }
        // A call without its duration
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal, page.call(plugin, "vibrate").status)
        // The rejected call must leave the vibrator off.
        assertFalse(vibrator.isVibrating)
    }
}
