/*
 * Connects WebView chrome events to the hosting CordovaHost: file picking, geolocation permission,
 * console messages, JavaScript alert, confirm and prompt dialogs, and full-screen custom views
 * such as video. Work that waits on the host or shows a dialog is launched on
 * cordova.coroutineScope, so those handlers return immediately. The file chooser and dialog
 * handlers return true, telling the WebView that the supplied callback or JsResult will be
 * completed later from that coroutine. A custom view is added to the WebView's parent while the
 * WebView itself is hidden. customView and customViewCallback carry that state from
 * onShowCustomView to onHideCustomView.
 */
package com.ralralio.cordova

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.display.getDialogMargin
import app.util.DialogUtils.buildMessageDialog
import app.util.DialogUtils.buildSimpleMessageDialog
import com.objectiflune.captureonthego.R
import cordova.webview.AlertCancelListener
import cordova.webview.AlertConfirmListener
import cordova.webview.ConfirmDialogListener
import cordova.webview.CordovaHost
import cordova.webview.coroutineScope
import cordova.webview.PromptCancelListener
import cordova.webview.PromptConfirmListener
import kotlinx.coroutines.launch
import kotlin.math.max

class CordovaChromeClient(
    private val cordova: CordovaHost,
    private val webView: View
): WebChromeClient() {
    // <video> custom views
    var customView: View? = null
        private set
    /**
     * Kept so onHideCustomView can tell the WebView that the view it handed over has been hidden.
     */
    private var customViewCallback: CustomViewCallback? = null
    /**
     * Built on the first call to getVideoLoadingProgressView and reused after that.
     */
    private var loadingView: LinearLayout? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>?>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Asks for any MIME type. EXTRA_ALLOW_MULTIPLE is set only when the page's input requested
        // multiple files.
        val intent = Intent().apply {
            action = Intent.ACTION_GET_CONTENT
            type = "*/*"
            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // filePathCallback is invoked once on every branch below: with a URI array on success, or
        // with null when the pick fails or is cancelled.
        cordova.coroutineScope.launch {
            val (resultCode, data) = cordova.startActivityForResult(intent)
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data
                // multiple selections are delivered as clip data
                val clipData = data.clipData
                // Clip data is read first; a single pick arrives in data when no clip data is set.
                if (clipData != null) {
                    // Builds one URI per clip item, so a pick of 3 files yields an array of 3
                    // URIs.
                    filePathCallback.onReceiveValue(Array(clipData.itemCount) { clipData.getItemAt(it).uri })
                } else if (uri != null) {
                    filePathCallback.onReceiveValue(arrayOf(uri))
                } else {
                    // RESULT_OK with neither clip data nor a data URI reports an empty selection
                    // rather than null.
                    filePathCallback.onReceiveValue(arrayOf())
                }
            } else {
                filePathCallback.onReceiveValue(null)
            }
        }

        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        cordova.onConsoleMessage(consoleMessage)
        // The host sees every message; the return value is left to the base class.
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        cordova.coroutineScope.launch {
            // Requests fine and coarse location, passing a rationale string resource to
            // checkPermissions.
            val permissions = cordova.checkPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                false,
                R.string.permission_geolocation_rational
            )

            // Grants the origin when checkPermissions returns any permission. The last argument is
            // false, so the WebView does not retain the decision.
            callback.invoke(origin, permissions.isNotEmpty(), false)
        }
    }

    override fun onHideCustomView() {
        // Check if custom view is currently showing
        val shownView = customView ?: return

        // Hides the view and detaches it from the WebView's parent, then clears customView so a
        // later onShowCustomView is accepted.
        with(shownView) {
            visibility = View.GONE

            // Remove the custom view from its container.
            val parent = webView.parent as ViewGroup
            parent.removeView(customView)
            customView = null
        }

        // Tells the WebView the view is gone, if a callback was stored.
        with(customViewCallback) {
            this?.onCustomViewHidden()
        }

        // Restores the page that onShowCustomView hid.
        webView.visibility = View.VISIBLE
    }

    override fun getVideoLoadingProgressView(): View? {
        // Builds a vertical LinearLayout holding a centred ProgressBar, with RelativeLayout params
        // that centre it in its parent.
        if (loadingView == null) {
            loadingView = LinearLayout(webView.context).apply {
                orientation = LinearLayout.VERTICAL

                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                addView(ProgressBar(webView.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                })
            }
        }

        return loadingView
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view can be shown at a time.
        if (customView != null) {
            // While a view is already shown, a second request is refused at once by reporting it
            // hidden, so the current view stays in place.
            callback.onCustomViewHidden()
            return
        }

        customView = view
        customViewCallback = callback

        // Add the custom view to its container.
        val parent = webView.parent as ViewGroup
        // Assumes the WebView's parent is a ViewGroup; the cast throws otherwise. The view fills
        // the parent through the shared fullscreenLayoutParams.
        parent.addView(view, fullscreenLayoutParams)

        // Hide the content view.
        webView.visibility = View.GONE

        // Finally show the custom view container.
        parent.visibility = View.VISIBLE
        parent.bringToFront()
    }

    override fun onJsAlert(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean {
        cordova.coroutineScope.launch {
            val context = view.context
            buildMessageDialog(context, message, "Alert") {
                // OK goes to AlertConfirmListener. Dismissing the dialog without a button cancels
                // the JsResult, so the page is not left waiting.
                builder.setPositiveButton(android.R.string.ok, AlertConfirmListener(result))
                builder.setOnCancelListener { result.cancel() }
            }.builder.show()
        }

        return true
    }

    override fun onJsConfirm(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean {
        cordova.coroutineScope.launch {
            val context = view.context
            buildMessageDialog(context, message, "Confirm") {
                // OK and Cancel go to separate listeners, and a cancelled dialog also cancels the
                // JsResult.
                builder.setPositiveButton(android.R.string.ok, ConfirmDialogListener(result))
                builder.setNegativeButton(android.R.string.cancel, AlertCancelListener(result))
                builder.setOnCancelListener { result.cancel() }
            }.builder.show()
        }

        return true
    }

    override fun onJsPrompt(
        view: WebView, origin: String, message: String, defaultValue: String?, result: JsPromptResult
    ): Boolean {
        cordova.coroutineScope.launch {
            val context = view.context

            // restrict dialog text border to its container
            val margin = getDialogMargin(context)

            // Prefilled with defaultValue when the page supplied one; otherwise it starts empty.
            val input = EditText(context)
            if (defaultValue != null) {
                input.setText(defaultValue)
            }

            val container = FrameLayout(context)
            container.addView(input, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                // Subtracts the EditText's own padding so its text lines up with the dialog
                // margin. For example, a margin of 48 with padding 16 gives 32. Padding larger
                // than the margin clamps to 0.
                leftMargin = max(0, margin - input.paddingLeft)
                rightMargin = max(0, margin - input.paddingRight)
                topMargin = 0
                bottomMargin = 0
            })

            buildSimpleMessageDialog(context, message) {
                builder.setView(container)
                // Back presses and outside touches do not close the prompt, so OK or Cancel
                // decides the result.
                builder.setCancelable(false)
                builder.setPositiveButton(android.R.string.ok, PromptConfirmListener(result, input))
                builder.setNegativeButton(android.R.string.cancel, PromptCancelListener(result))
                builder.setOnCancelListener { result.cancel() }
            }.builder.show()
        }

        return true
    }

    companion object {
        /**
         * A single instance held in the companion object and shared by every custom view this
         * class shows.
         */
        val fullscreenLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER
        )
    }
}
