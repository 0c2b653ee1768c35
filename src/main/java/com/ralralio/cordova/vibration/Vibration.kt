/*
 * Handles the vibrate, vibrateWithPattern and cancelVibration actions, using VibrationEffect on
 * API 26 and above and the deprecated Vibrator calls below it. Each action queues its vibrator
 * call with launchInBackground and reports success at once, before the vibration runs, while
 * unknown actions return false without touching the callback.
 */
package com.ralralio.cordova.vibration

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray

class Vibration(cordova: CordovaHost) : CordovaPluginBase(cordova) {
    override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "vibrate" -> {
                // A zero or negative duration falls back to 500 ms.
                val duration = args.getLong(0).takeIf { it > 0 } ?: 500L
                launchInBackground(null) {
                    val vibrator = cordova.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(duration)
                    }
                }
            }

            "vibrateWithPattern" -> {
                val jsonPattern = args.getJSONArray(0)
                // Shifted by one to allow for the leading 0 added to the pattern, so the index
                // still points at the same caller value. -1 stays -1.
                val repeat = args.getInt(1).let { if (it >= 0) it + 1 else it }

                // Android patterns start with an off delay, so the 0 placed first makes the
                // caller's first value a vibration. For example, [200,100,300] with repeat 0
                // becomes [0,200,100,300] with repeat 1: vibrate 200, pause 100, vibrate 300, then
                // loop from the 200.
                val pattern = LongArray(jsonPattern.length() + 1)
                pattern[0] = 0L
                for (i in 0 until jsonPattern.length()) {
                    pattern[i + 1] = jsonPattern.getLong(i)
                }

                launchInBackground(null) {
                    val vibrator = cordova.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= 26) {
                        // repeat is the index to repeat from, or -1 to play the waveform once, as below 26.
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(pattern, repeat)
                    }
                }
            }

            "cancelVibration" -> {
                launchInBackground(null) {
                    val vibrator = cordova.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.cancel()
                }
            }

            else -> return false
        }

        // Reached for all three actions right after scheduling, so success does not mean the
        // device vibrated.
        callbackContext.success()
        return true
    }
}
