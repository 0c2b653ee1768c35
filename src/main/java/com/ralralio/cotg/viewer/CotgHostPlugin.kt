/*
 * Connects actions requested from the web page to native document handling. executeAction matches
 * the action name, checks its arguments and answers through the CallbackContext, either at once or
 * from a background coroutine. Document actions need a logged-in user in userProfile and a
 * non-empty document name before they call Cotg, ContentHelper or RepoHelper. pickFile opens the
 * system content chooser and gathers one or more URIs. It then passes them to processChosenFiles,
 * which copies each one into the temp directory and replies with a JSON array describing the
 * copies.
 */
package com.ralralio.cotg.viewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.util.ConnectionConfig
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoHelper
import com.ralralio.utility.copyContentTo
import com.ralralio.utility.getContentType
import com.ralralio.utility.getDisplayName
import cordova.webview.CordovaHost
import cordova.webview.activity
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * userProfile supplies the user and depot that the actions check and report, and bundleId is
 * returned unchanged by getCotgInfo.
 */
class CotgHostPlugin(
    cordova: CordovaHost, val userProfile: ConnectionConfig, val bundleId: String
) : CordovaPluginBase(cordova) {
        /**
         * Copies each chosen URI into docDir and reports one JSON entry per successful copy. A URI
         * with no display name is skipped without any error. A failing file is logged and skipped,
         * and only the first failure message is kept.
         */
        private suspend fun processChosenFiles(
        docDir: File,
        fileUris: ArrayList<Uri>,
        callbackContext: CallbackContext
    ) {
        val result = JSONArray()
        val context = cordova.activity
        var lastError: String? = null
        for (fileUri in fileUris) {
            try {
                val displayName = getDisplayName(context, fileUri) ?: continue
                // lowercase extension of the source path; null when the uri has no path
                val path = fileUri.path
                // For "/docs/a.PDF" the dot (7) comes after the last separator (5), so the
                // extension is ".pdf". For "/my.dir/file" the dot (3) comes before the separator
                // (7), so the extension is "".
                val extension = path?.let {
                    val dotIndex = it.lastIndexOf('.')
                    val separatorIndex = it.lastIndexOf(File.separatorChar)
                    (if (dotIndex > separatorIndex) it.substring(dotIndex).lowercase(Locale.ROOT) else "")
                        .lowercase(Locale.ROOT)
                }
                // The copy is named with a random UUID with its dashes removed (32 hex characters)
                // plus the extension, so copies never reuse the source name and do not collide
                // with each other.
                val newFileUri = File(
                    docDir, UUID.randomUUID().toString()
                        .replace("-", "") + extension
                )
                copyContentTo(context, fileUri, newFileUri)
                result.put(JSONObject().apply {
                    put("name", displayName)
                    // The size is read from the copy on disk, after copyContentTo has finished.
                    put("size", newFileUri.length())
                    put("type", getContentType(context, fileUri))
                    put("url", Uri.fromFile(newFileUri))
                })
            } catch (ex: Throwable) {
                if (lastError==null) {
                    lastError = ex.localizedMessage ?: "Unknown error"
                }
                Log.w("CotgHostPlugin", ex.message ?: ex.javaClass.name)
            }
        }
        // An error is sent only when no file was copied and at least one failed. A partial success
        // returns just the copied files, and a cancelled or empty pick returns an empty array.
        if (result.length()<=0 && lastError!=null) {
            callbackContext.error(lastError)
        } else {
            callbackContext.success(result)
        }
    }
    override fun executeAction(
        action: String, args: JSONArray, callbackContext: CallbackContext
    ): Boolean {
        when (action) {
            "openDocument" -> {
                //install all the document files, then open a reader activity
                val docName = args.getString(0)
                if (userProfile.user==null) {
                    callbackContext.error("Invalid login")
                } else if (docName.isEmpty()) {
                    callbackContext.error("Invalid document id")
                } else {
                    // Runs on the host's executor. Success is sent by the completion lambda passed
                    // to installAndOpenDocument, and anything thrown is turned into an error
                    // reply.
                    cordova.executor.launch {
                        try {
                            Cotg.getInstance().installAndOpenDocument(
                                docName,
                                userProfile,
                                LogSource.FORM,
                                cordova.activity,
                                cordova.executor,
                                {callbackContext.success()}
                            )
                        } catch (ex: Throwable) {
                            callbackContext.error(
                                ex.localizedMessage ?: "Unknown error"
                            )
                        }
                    }
                }
                // true means the action was recognised, even when an error was already sent above.
                return true
            }

            "pickFile" -> {
                val allowMulti = args.getBoolean(0)
                val chooseFile = Intent().apply {
                    this.action = Intent.ACTION_GET_CONTENT
                    type = "*/*"
                    if (allowMulti) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                // The temp directory is read before the coroutine starts and is then handed to
                // processChosenFiles.
                val docDir = cordova.tempFile
                launchInBackground(null) {
                    // Suspends until the chooser returns, then splits the outcome into the result
                    // code and the returned Intent.
                    val (resultCode, data) = cordova.startActivityForResult(chooseFile)
                    val fileUris = ArrayList<Uri>()
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            // A multiple selection arrives as clipData items. If clipData is
                            // absent or empty, the single data URI is used instead, which also
                            // covers one pick made while allowMulti is true.
                            if (allowMulti) {
                                data.clipData?.let { clipData ->
                                    for (i in 0 until clipData.itemCount) {
                                        fileUris.add(clipData.getItemAt(i).uri)
                                    }
                                }
                            }
                            if (fileUris.isEmpty()) {
                                val uri = data.data
                                if (uri != null) {
                                    fileUris.add(uri)
                                }
                            }
                        }
                    processChosenFiles(docDir, fileUris, callbackContext)
                }
                return true
            }

            "hasDocument" -> {
                val docName = args.getString(0)
                if (userProfile.user==null) {
                    callbackContext.error("Invalid login")
                } else if (docName.isEmpty()) {
                    // An empty name is answered with false rather than an error, unlike the other
                    // document actions.
                    callbackContext.sendPluginResult(
                        PluginResult(false)
                    )
                } else {
                    launchInBackground(null) {
                        // The return value is not used; the call only runs before ContentHelper is
                        // queried.
                        Cotg.getInstance()
                        callbackContext.sendPluginResult(
                            PluginResult(
                                ContentHelper.hasInstallState(
                                    docName, userProfile.user!!
                                )
                            )
                        )
                    }
                }
                return true
            }

            "downloadDocument" -> {
                val docName = args.getString(0)
                if (userProfile.user==null) {
                    callbackContext.error("Invalid login")
                } else if (docName.isEmpty()) {
                    callbackContext.error("Invalid document id")
                } else {
                    // The first lambda receives the failure and reports its message. The other
                    // background actions pass null here.
                    launchInBackground({
                        callbackContext.error(
                            it.localizedMessage ?: "Unknown error"
                        )
                    }) {
                        Cotg.getInstance()
                        //will suspend until the document is installed
                        RepoHelper.getOrInstallDocument(
                            cordova.activity,
                            LogSource.FORM,
                            userProfile,
                            docName,
                            null,
                            cordova.executor
                        )
                        // Success is sent only after getOrInstallDocument has returned, meaning
                        // the document is installed.
                        callbackContext.success()
                    }
                }
                return true
            }
            "getCotgInfo" -> {
                // Answers at once without a login check. If user or depot is null, org.json's put
                // drops that key instead of storing a null.
                callbackContext.success(JSONObject().apply {
                    put("repositoryIdentifier", userProfile.depot)
                    put("loginIdentifier", userProfile.user)
                    put("documentIdentifier", bundleId)
                })
                return true
            }
        }
        // An unknown action name is reported by returning false, and no callback is sent.
        return false
    }
}
