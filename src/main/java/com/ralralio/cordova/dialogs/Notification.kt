/*
 * Shows prompt, alert and confirm dialogs and plays beeps for a Cordova-style plugin host,
 * choosing the behaviour from the action string passed to executeAction. Each dialog action
 * launches on the host's executor and reads its positional JSON arguments. It then builds a
 * message dialog whose button listeners answer through the same callback context, and a cancelled
 * dialog reports button index 0. Beeps run in the background, and success is sent as soon as they
 * are scheduled. One lazily created tone generator is shared through the companion object.
 */
package com.ralralio.cordova.dialogs

import app.display.getDialogMargin
import app.util.DialogUtils.buildMessageDialog
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import cordova.webview.activity
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.dialog2.DialogClick0Listener
import app.dialog2.DialogClick1Listener
import app.dialog2.DialogClick2Listener
import app.dialog2.DialogClick3Listener
import app.dialog2.InputDialogClick1Listener
import app.dialog2.InputDialogClick2Listener
import app.dialog2.InputDialogClick3Listener
import org.json.JSONArray
import org.json.JSONObject

class Notification(cordova: CordovaHost) : CordovaPluginBase(cordova) {

    override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Claiming the action but sending no result means no dialog is ever built on top of an
        // activity that is going away.
        if (cordova.activity.isFinishing) return true // skip if the activity is finishing
        val dispatcher = cordova.executor
        when (action) {

            "prompt" -> dispatcher.launch {
                // Arguments are positional: message, title, an array of button labels, then the
                // text used both as hint and as fallback answer.
                val message = args.getString(0)
                val title = args.getString(1)
                val buttonLabels = args.getJSONArray(2)
                val defaultText = args.getString(3)

                val activity = cordova.activity
                val sideMargin = getDialogMargin(activity)
                val promptInput = EditText(activity)
                promptInput.hint = defaultText
                val container = FrameLayout(activity)
                // align the input with the dialog's side margins, minus the field's own padding
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The margin is cut by the field's own padding so the text lines up with the
                // dialog text; with margin 24 and padding 12 the margin becomes 12, and padding 30
                // is clamped to 0 rather than going negative.
                params.leftMargin = max(0, sideMargin - promptInput.paddingLeft)
                params.rightMargin = max(0, sideMargin - promptInput.paddingRight)
                params.topMargin = 0
                params.bottomMargin = 0
                container.addView(promptInput, params)

                buildMessageDialog(activity, message, title) {
                    builder.setView(container)
                    // Labels map in order to positive, negative and neutral buttons, so at most
                    // three are used; an empty array leaves no buttons and cancelling is the only
                    // way out.
                    if (buttonLabels.length() > 0) {
                        builder.setPositiveButton(buttonLabels.getString(0), InputDialogClick1Listener(callbackContext, promptInput, defaultText))
                    }
                    if (buttonLabels.length() > 1) {
                        builder.setNegativeButton(buttonLabels.getString(1), InputDialogClick2Listener(callbackContext, promptInput, defaultText))
                    }
                    if (buttonLabels.length() > 2) {
                        builder.setNeutralButton(buttonLabels.getString(2), InputDialogClick3Listener(callbackContext, promptInput, defaultText))
                    }
                    // Cancelling still answers the caller, with index 0 and the typed text, or
                    // with defaultText when the field is blank or only whitespace such as "  ".
                    builder.setOnCancelListener {
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, JSONObject().apply {
                            put("buttonIndex", 0)
                            put("input1", promptInput.text.toString().takeUnless { it.isBlank() } ?: defaultText)
                        }))
                    }
                }.builder.show()
            }

            "beep" -> {
                // The beep count is read inside the background task, so it is parsed after the
                // immediate success reply below.
                launchInBackground(null) {
                    beep(args.getLong(0)) // number of beeps
                }
                // Success is sent before any tone plays, so the caller cannot tell when the beeps
                // end.
                callbackContext.success()
            }

            "alert" -> dispatcher.launch {
                val message = args.getString(0)
                val title = args.getString(1)
                val buttonLabel = args.getString(2)

                buildMessageDialog(cordova.activity, message, title) {
                    builder.setNeutralButton(buttonLabel, DialogClick0Listener(callbackContext))
                    // Back-press or outside-tap cancel sends 0, the same as the cancel paths of
                    // the other dialogs.
                    builder.setOnCancelListener {
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, 0))
                    }
                }.builder.show()
            }

            "confirm" -> dispatcher.launch {
                val message = args.getString(0)
                val title = args.getString(1)
                val buttonLabels = args.getJSONArray(2)

                buildMessageDialog(cordova.activity, message, title) {
                    if (buttonLabels.length() > 0) {
                        builder.setPositiveButton(buttonLabels.getString(0), DialogClick1Listener(callbackContext))
                    }
                    if (buttonLabels.length() > 1) {
                        builder.setNegativeButton(buttonLabels.getString(1), DialogClick2Listener(callbackContext))
                    }
                    if (buttonLabels.length() > 2) {
                        builder.setNeutralButton(buttonLabels.getString(2), DialogClick3Listener(callbackContext))
                    }
                    builder.setOnCancelListener {
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, 0))
                    }
                }.builder.show()
            }

            else -> return false
        }
        return true
    }

    /**
     * One tone plays first and each later one waits 200 ms, so a count of 3 gives three tones with
     * 400 ms of pauses; a count of zero or less plays nothing.
     */
    private suspend fun beep(count: Long) {
        try {
            if (count > 0) {
                toneGenerator.value.startTone(ToneGenerator.TONE_PROP_BEEP)
                for (i in 1..count - 1) {
                    delay(200)
                    toneGenerator.value.apply { startTone(ToneGenerator.TONE_PROP_BEEP) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("Notification", e.message ?: e.javaClass.name)
        }
    }

    companion object {

        /**
         * Built on the first beep at full volume on the notification stream, then reused by every
         * instance for the rest of the process.
         */
        val toneGenerator = lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }
    }
}
