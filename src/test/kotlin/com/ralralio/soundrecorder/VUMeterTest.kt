package com.ralralio.soundrecorder

import android.graphics.drawable.BitmapDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The build's resources reach the app's own classes: the meter's face comes from its drawable. */
@RunWith(RobolectricTestRunner::class)
class VUMeterTest {
    @Test
    fun meterShowsItsOwnDrawable() {
        val meter = VUMeter(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        assertTrue(meter.background is BitmapDrawable)
    }
}
