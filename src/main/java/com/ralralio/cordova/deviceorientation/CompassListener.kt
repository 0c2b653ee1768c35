/*
 * Answers the "getHeading" action with a compass heading read from the rotation vector sensor. The
 * first call moves the shared atomic state from 0 to 1 and registers this object as the sensor
 * listener. A coroutine moves it to 3 if no reading arrives within two seconds. onSensorChanged
 * stores the heading and timestamp and sets 2. onPause resets to 0 and unregisters. onResume must
 * run before a request, because it supplies the sensor manager.
 */
package com.ralralio.cordova.deviceorientation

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
import cordova.webview.getExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CompassListener(cordova: CordovaHost) : CordovaPluginBase(cordova), SensorEventListener {
  // state:
  // 0 is initial,
  // 1 is listening,
  // 2 has data,
  // 3 has error
  private val state: AtomicInteger = AtomicInteger(0)

  /**
   * Refreshed by each getHeading call; onSensorChanged measures the 30 second idle limit from it.
   */
  private var listenStartTime: Long = 0
  private var timestamp: Long = 0

  private var sensorManager: SensorManager? = null
  /**
   * Azimuth in degrees from 0 up to below 360; stays 0 until the first reading.
   */
  private var heading: Float = 0.0f

  /**
   * Scratch buffers reused on every sensor event to avoid allocation.
   */
  private val rotationMatrix = FloatArray(9)
  private val orientation = FloatArray(3)

  @Throws(JSONException::class)
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    if (action != "getHeading") {
      return false
    }

    // In state 2 the listener is already delivering readings, so the setup is skipped.
    if (this.state.get() != 2) {
      var st: Int
      // Only the caller that wins the 0-to-1 swap registers, so concurrent calls do not register
      // twice.
      if (this.state.compareAndSet(0, 1)) {
        val rotation = this.sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotation != null) {
          this.sensorManager?.registerListener(this, rotation, SensorManager.SENSOR_DELAY_NORMAL)
          this.listenStartTime = System.currentTimeMillis()
        } else {
          // This happens when no rotation vector sensor exists or when onResume has not yet set
          // sensorManager.
          this.state.set(3)
        }
        st = this.state.get()
      } else {
        st = this.state.get()
      }
      if (st == 3) {
        callbackContext.sendResult(PluginResult(PluginResult.Status.IO_EXCEPTION, 3))
        return true
      }
      // give up if no sensor data arrives within two seconds
      this.cordova.getExecutor().launch(Dispatchers.Default) {
        delay(2000)
        this@CompassListener.state.compareAndSet(1, 3)
      }
    }

    // The reply is sent at once, so a call that has just started listening returns the stored
    // heading and timestamp.
    val json = JSONObject()
    this.listenStartTime = System.currentTimeMillis()
    json.put("magneticHeading", this.heading)
    this.listenStartTime = System.currentTimeMillis()
    json.put("trueHeading", this.heading)
    json.put("headingAccuracy", 0)
    json.put("timestamp", this.timestamp)
    callbackContext.sendResult(PluginResult(PluginResult.Status.OK, json))

    return true
  }

  override fun onResume() {
    val sensorManager = cordova.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    this.sensorManager = sensorManager
  }

  override fun onPause() {
    if (this.state.getAndSet(0) != 0) {
      this.sensorManager?.unregisterListener(this)
    }
  }

  override fun onSensorChanged(sensorEvent: SensorEvent) {
    SensorManager.getRotationMatrixFromVector(this.rotationMatrix, sensorEvent.values)
    SensorManager.getOrientation(this.rotationMatrix, this.orientation)
    // orientation[0] is the azimuth in radians from -π to π. For example, -1.5708 becomes -90 and
    // then 270.
    var deg = (Math.toDegrees(this.orientation[0].toDouble())).toFloat()
    if (deg < 0) {
      deg += 360F
    }
    this.timestamp = System.currentTimeMillis()
    this.heading = deg
    this.state.set(2)

    // stop listening once no heading has been requested for 30 seconds
    if (this.timestamp - this.listenStartTime > 30 * 1000) {
      // getAndSet lets only one of this path and onPause unregister.
      if (this.state.getAndSet(0) != 0) {
          this.sensorManager?.unregisterListener(this)
      }
    }
  }

  /**
   * Accuracy is ignored, and the reply always reports headingAccuracy 0.
   */
  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
  }
}
