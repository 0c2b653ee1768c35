/*
 * Drives the battery, device, network, globalization and accelerometer plugins through a
 * BridgePage as a web page would. Each test registers a plugin with page.plugin. It then either
 * sends an action with exec, keeping the callback id to find later results in page.results, or
 * with call, which hands back the result itself. Robolectric shadows supply the sticky battery
 * broadcast and the accelerometer. The default locale and time zone are JVM-wide, so restore must
 * run after every test or a changed default leaks into the next one.
 */
package com.ralralio.cordova.registry

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import battery.Battery
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import com.ralralio.cordova.devicemotion.AccelListener
import device.Device
import globalization.Globalization
import java.util.Locale
import java.util.TimeZone
import network.NetworkStatus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.SensorEventBuilder

/** The registry's device plugins, as a page calls them. */
@RunWith(RobolectricTestRunner::class)
class DevicePluginsTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own page, with no results or
   * plugins left from another.
   */
  private val page = BridgePage()

  @After
  fun restore() {
    // Locale.US and the system's own time zone come back after each test, so the German locale set
    // by the globalization test does not change how later tests format numbers.
    Locale.setDefault(Locale.US)
    TimeZone.setDefault(null)
  }

  @Test
  fun batteryReportsLevelAndPlugUntilStopped() {
    val plugin = page.plugin("Battery", ::Battery)
    // The broadcast is sticky, so it is already there when the plugin starts: level 30 of scale 50
    // gives the 60 checked below, and the USB plug makes isPlugged true.
    page.activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
    // exec returns the callback id, and each result sent for this start is kept under that id in
    // page.results.
    val id = page.exec(plugin, "start")
    page.until { page.results.any { it.first == id } }
    // the status at the start is sent once
    assertEquals(1, page.results.count { it.first == id })
    val status = page.results.last { it.first == id }.second
    // keepCallback stays true, so the page keeps receiving status changes on the same id until
    // stop.
    assertTrue(status.keepCallback)
    assertEquals(60, (status.message as JSONObject).getInt("level"))
    assertTrue((status.message as JSONObject).getBoolean("isPlugged"))
    assertEquals(PluginResult.Status.OK.ordinal, page.call(plugin, "stop").status)
  }

  @Test
  fun deviceInfo() {
    val info = page.call(page.plugin("Device", ::Device), "getDeviceInfo").message as JSONObject
    assertEquals("Android", info.getString("platform"))
    assertEquals("35", info.getString("sdkVersion"))
  }

  @Test
  fun networkTypeFollowsTheConnection() {
    // The connection type here depends on the shadowed connectivity state, so the test only checks
    // that the answer is one of five accepted names and that the callback is kept for later
    // changes.
    val result = page.call(page.plugin("NetworkStatus", ::NetworkStatus), "getConnectionInfo")
    assertTrue(result.keepCallback)
    assertTrue(result.message in listOf("wifi", "cellular", "ethernet", "unknown", "none"))
  }

  @Test
  fun globalizationFormatsAndParsesInTheLocale() {
    // With the German locale in effect, 1234.5 is written with dot grouping and a comma decimal as
    // 1.234,5, and 12,25 parses back as 12.25.
    Locale.setDefault(Locale.GERMANY)
    val plugin = page.plugin("Globalization", ::Globalization)
    assertEquals("de-DE", (page.call(plugin, "getPreferredLanguage").message as JSONObject).getString("value"))
    val number = page.call(plugin, "numberToString", JSONObject().put("number", 1234.5).put("options", JSONObject().put("type", "decimal")))
    assertEquals("1.234,5", (number.message as JSONObject).getString("value"))
    val parsed = page.call(plugin, "stringToNumber", JSONObject().put("numberString", "12,25").put("options", JSONObject()))
    assertEquals(12.25, (parsed.message as JSONObject).getDouble("value"), 0.0)
    // A string that is no date comes back as an ERROR status whose message carries the
    // PARSING_ERROR code.
    val bad = page.call(plugin, "stringToDate", JSONObject().put("dateString", "no date").put("options", JSONObject()))
    assertEquals(PluginResult.Status.ERROR.ordinal, bad.status)
    assertEquals(Globalization.PARSING_ERROR, (bad.message as JSONObject).getInt("code"))
  }

  @Test
  fun accelerometerReportsReadings() {
    val manager = page.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // The shadow sensor manager is given an accelerometer before start, so the plugin finds one
    // when it registers its listener.
    val shadow: ShadowSensorManager = shadowOf(manager)
    val sensor = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    shadow.addSensor(sensor)
    val plugin = page.plugin("Accelerometer", ::AccelListener)
    val id = page.exec(plugin, "start")
    // The event goes straight to the registered listeners, so the reading is already in
    // page.results on the next line, with z taken from the third value, 9.81.
    shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
        .setValues(floatArrayOf(0.5f, -1f, 9.81f)).setTimestamp(1L).build())
    val reading = page.results.last { it.first == id }.second.message as JSONObject
    // The 0.001 tolerance is needed because 9.81f widened to a double is not exactly 9.81.
    assertEquals(9.81, reading.getDouble("z"), 0.001)
    assertEquals(PluginResult.Status.OK.ordinal, page.call(plugin, "stop").status)
  }
}
