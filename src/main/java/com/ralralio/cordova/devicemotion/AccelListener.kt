/*
 * Registers this object as the accelerometer listener on the first start and keeps the latest
 * start's callback in readingCallback. Each sensor event becomes a kept OK result for that
 * callback. stop, which also runs on pause and destroy, unregisters the listener and forgets both
 * fields, so a later start registers afresh.
 */
package com.ralralio.cordova.devicemotion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's accelerometer: "start" reports {x, y, z, timestamp} on every reading until "stop".
 */
class AccelListener(cordova: CordovaHost) : CordovaPluginBase(cordova), SensorEventListener {
  private var sensorManager: SensorManager? = null
  private var readingCallback: CallbackContext? = null

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "start" -> {
        // A later start replaces the callback, so only the newest caller receives readings.
        readingCallback = callbackContext
        // If the listener is already registered, a repeated start only swaps the callback.
        if (sensorManager == null) {
          val manager = cordova.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
          val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
          if (sensor == null) {
            readingCallback = null
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.IO_EXCEPTION, "No sensors found to register accelerometer listening to."))
            return true
          }
          manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
          sensorManager = manager
        }
        // NO_RESULT with keepCallback leaves the page's callback open without sending it a value.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.NO_RESULT).also { it.keepCallback = true })
      }
      "stop" -> {
        stop()
        callbackContext.success()
      }
      else -> return false
    }
    return true
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
    val reading = JSONObject()
    reading.put("x", event.values[0].toDouble())
    reading.put("y", event.values[1].toDouble())
    reading.put("z", event.values[2].toDouble())
    // This is wall-clock milliseconds at delivery, not the event's own timestamp.
    reading.put("timestamp", System.currentTimeMillis())
    readingCallback?.sendPluginResult(PluginResult(PluginResult.Status.OK, reading).also { it.keepCallback = true })
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

  private fun stop() {
    sensorManager?.unregisterListener(this)
    sensorManager = null
    readingCallback = null
  }

  /**
   * After a pause the page must call start again to get readings.
   */
  override fun onPause() = stop()

  override fun onDestroy() = stop()
}
