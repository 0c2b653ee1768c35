/*
 * Receives edit, show, annotation and signature requests from the web view and runs at most one
 * drawing handler at a time. Each branch reads its JSON arguments first and remaps background URLs
 * through the resource API. It then sets the shared busy flag and launches the handler on the
 * host's executor. Every handler gets a lambda that clears the flag when it finishes. If the
 * launch itself throws, the flag is cleared and the exception is rethrown. Unknown actions return
 * false so the host can report them.
 */
package com.ralralio.cordova.graphicannot

import android.net.Uri
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import cordova.webview.CordovaHost
import cordova.webview.getActivity
import cordova.webview.getExecutor
import cordova.webview.ResourceApi
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class GraphicAnnotation(cordova: CordovaHost,
                        val resourceApi: ResourceApi,
                        val handlerFlag: Boolean
) : CordovaPluginBase(cordova) {

    /**
     * Busy flag: true from launch until the running handler calls its completion lambda; while it
     * is true, every new drawing request is refused.
     */
    private val executing = AtomicBoolean()

    @Throws(JSONException::class)
    override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {

        when (action) {

            "edit", "show" -> {
                // called with cordova.exec("GraphicAnnotation", "edit", [pageContents, drawData, aspectX, aspectY, startIndex]);
                if (executing.get()) {
                    // A refused request still ends with the method returning true, because the
                    // action name was recognised.
                    callbackContext.error(0)
                } else {
                    val jsonBgUrls = args.getJSONArray(0)
                    val jsonDrawData = args.getJSONArray(1)
                    val aspectX = args.getInt(2)
                    val aspectY = args.getInt(3)
                    val startIndex = args.getInt(4)
                    val pageCount = jsonBgUrls.length()
                    // There is one slot per background entry, and null or empty strings leave the
                    // slot null. Example: ["a.png", "", null] gives [remapped a.png, null, null].
                    val pageContents = arrayOfNulls<Uri>(pageCount)
                    for (i in pageContents.indices) {
                        if (!jsonBgUrls.isNull(i)) {
                            val bgurl = jsonBgUrls.getString(i)
                            if (bgurl.isNotEmpty()) {
                                val uri = resourceApi.remapUri(Uri.parse(bgurl))
                                pageContents[i] = uri
                            }
                        }
                    }
                    // This array is sized by the page count, not by the drawing count. Extra
                    // drawings are dropped and missing ones stay null, so 3 pages with 1 drawing
                    // give [d0, null, null].
                    val drawData = arrayOfNulls<String>(pageCount)
                    for (i in 0 until min(pageCount, jsonDrawData.length())) {
                        if (!jsonDrawData.isNull(i)) {
                            drawData[i] = jsonDrawData.getString(i)
                        }
                    }
                    // The flag is set only after every argument has parsed, so a JSONException
                    // above leaves the plugin free for the next call.
                    executing.set(true)
                    // The try covers only the launch. If the launch fails, the flag is reset so
                    // later calls are not refused forever.
                    try {
                        cordova.getExecutor().launch {
                            if (action == "edit") {
                                // Edit passes true in the same position where the annotation
                                // branch passes enableScaling.
                                EditAnnotationHandler(pageContents, drawData, aspectX, aspectY, true, startIndex,
                                        handlerFlag, cordova, callbackContext
                                ) { executing.set(false) }.run()
                            } else {
                                ShowAnnotationHandler(pageContents, drawData, aspectX, aspectY, startIndex,
                                        handlerFlag, cordova, callbackContext
                                ) { executing.set(false) }.run()
                            }
                        }
                    } catch (e: Throwable) {
                        executing.set(false)
                        throw e
                    }
                }
            }

            "annotation", "signature" -> {
                // called with cordova.exec("GraphicAnnotation", "annotation", [canvasWidth, canvasHeight, oldData, background, enableScaling]);
                // called with cordova.exec("GraphicAnnotation", "signature", [canvasWidth, canvasHeight, oldData, background, enableScaling]);
                if (executing.get()) {
                    callbackContext.error(0)
                } else {
                    val canvasWidth = args.getInt(0)
                    val canvasHeight = args.getInt(1)
                    val oldData = args.getString(2)
                    val background = args.getString(3)
                    val enableScaling = args.getBoolean(4)
                    executing.set(true)
                    try {
                        // The flag is already set here, so a failing remap falls into the catch
                        // and the flag is cleared. An empty background string becomes null.
                        val backgroundUrl = if (background.isNotEmpty()) resourceApi.remapUri(Uri.parse(background)) else null
                        if (action == "annotation") {
                            // An annotation is handled as a one-page edit starting at index 0,
                            // with the canvas size taking the place of the aspect pair.
                            val bgUrls = arrayOf(backgroundUrl)
                            val drawData = arrayOf(oldData)
                            cordova.getExecutor().launch {
                                EditAnnotationHandler(bgUrls, drawData, canvasWidth, canvasHeight, enableScaling, 0,
                                        handlerFlag, cordova, callbackContext
                                ) { executing.set(false) }.run()
                            }
                        } else {
                            cordova.getExecutor().launch {
                                // The signature handler receives the activity and executor instead
                                // of handlerFlag, and gets the background as a single nullable
                                // URI.
                                SignatureHandler(canvasWidth, canvasHeight, oldData, backgroundUrl,
                                        cordova.getActivity(), cordova.getExecutor(), callbackContext
                                ) { executing.set(false) }.run()
                            }
                        }
                    } catch (e: Throwable) {
                        executing.set(false)
                        throw e
                    }
                }
            }

            else -> return false
        }
        return true
    }
}
