/*
 * Acts as a (Throwable) -> Unit handler that logs a failure, stores a matching code in the shared
 * transfer error and reports it to the caller as IO_EXCEPTION.
 */
package com.ralralio.cordova.filetransfer

import android.util.Log
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import java.io.FileNotFoundException

internal class UploadExceptionHandler(
        private val transferError: FileTransfer.TransferHelpers.TransferError,
        private val callbackContext: CallbackContext
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("FileTransfer", e.message ?: e.javaClass.name)
        // A missing file maps to FILE_NOT_FOUND_ERR; any other throwable maps to CONNECTION_ERR.
        transferError.code = when (e) {
            is FileNotFoundException -> FileTransfer.FILE_NOT_FOUND_ERR
            else -> FileTransfer.CONNECTION_ERR
        }
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.IO_EXCEPTION, transferError.toJson()))
    }

}
