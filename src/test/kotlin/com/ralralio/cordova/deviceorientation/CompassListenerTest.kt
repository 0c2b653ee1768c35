/*
 * Checks the "Compass" plugin's getHeading in two cases: with a rotation-vector sensor added to
 * Robolectric's shadow SensorManager, and with no such sensor. In the first test the sensor is
 * added before page.plugin creates the listener. An event is then pushed to the registered
 * listeners, and the next getHeading call reports the heading derived from it.
 */
package com.ralralio.cordova.deviceorientation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class CompassListenerTest {
    @Test
    fun readsTheHeadingFromTheRotationVector() {
        val page = BridgePage()
        val sensors = shadowOf(page.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        val compass = page.plugin("Compass", ::CompassListener)
        // getHeading already answers OK before any sensor event has arrived.
        assertEquals(PluginResult.Status.OK.ordinal, page.call(compass, "getHeading").status)
        // Turned 90 degrees about the vertical axis: the device faces west, heading 270
        val half = Math.sqrt(0.5).toFloat()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, half, half)).build())
        val heading = page.call(compass, "getHeading").message as JSONObject
        // The delta of 0.5 allows half a degree of float error around 270.
        assertEquals(270.0, heading.getDouble("magneticHeading"), 0.5)
    }

    @Test
    fun failsWithoutTheSensor() {
        val page = BridgePage()
        val result = page.call(page.plugin("Compass", ::CompassListener), "getHeading")
        // No rotation-vector sensor is registered in this test, so the call ends with IO_EXCEPTION
        // and a numeric code instead of a heading object.
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal, result.status)
        assertEquals(3, result.message)
    }
}
