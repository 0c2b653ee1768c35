/*
 * Queues outgoing NDEF messages and delivers each one either by writing it to a scanned tag or by
 * handing it to a peer device through the adapter's push callback. Each entry has a target of
 * "tag", "peer" or "any". writeToTag takes the first entry meant for a tag and createNdefMessage
 * takes the first entry meant for a peer, so an "any" entry goes to whichever contact comes first.
 * Both remove the entry under a lock on pendingMessages before using it, so one message is handed
 * out at most once. Tag I/O runs on Dispatchers.IO, and results reach each entry's callback.
 */
package com.ralralio.cordova.nfc

import android.app.Activity
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcEvent
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import androidx.fragment.app.FragmentActivity
import com.ralralio.cordova.PluginResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements the adapter callback so that enableNdefPush can register this object, and queued
 * messages reach peers through createNdefMessage.
 */
class PushMessageHandler(
    private val activity: FragmentActivity,
    private val uiScope: CoroutineScope
) : NfcAdapter.CreateNdefMessageCallback {

    /**
     * One queued delivery: target decides which contact may take it, overwrite lets a tag that
     * already holds a message be written, and callback receives the outcome.
     */
    data class PendingMessage(
        val pushId: String,
        val message: NdefMessage,
        val target: String,
        val overwrite: Boolean,
        val callback: (PluginResult) -> Unit
    )

    /**
     * Shared between the UI thread and the adapter's callback thread, so every read and removal in
     * this class happens inside synchronized(pendingMessages).
     */
    internal val pendingMessages = ArrayList<PendingMessage>()
    /** True while peers are offered messages (set by NfcPlugin once it enables the push). */
    var ndefPushDisabled = false

    /**
     * Matches the same targets as writeToTag, so true means the next writeToTag call will find an
     * entry unless another thread takes it first.
     */
    fun hasPendingTagTarget(): Boolean = synchronized(pendingMessages) {
        pendingMessages.any { it.target == "any" || it.target == "tag" }
    }

    fun writeToTag(tag: Tag) {
        // The entry is removed before the tag is inspected, so a read-only, non-empty or
        // unsupported tag ends that entry with an error instead of keeping it for the next tag.
        val message = synchronized(pendingMessages) {
            val idx = pendingMessages.indexOfFirst { it.target == "any" || it.target == "tag" }
            if (idx >= 0) pendingMessages.removeAt(idx) else null
        } ?: return

        val ndef = Ndef.get(tag)
        when {
            ndef != null -> {
                if (!ndef.isWritable) {
                    message.callback(
                        PluginResult(PluginResult.Status.ERROR,
                            JSONObject().apply { put("error", "NotWritableError"); put("description", "Tag is read-only") })
                    )
                } else if (message.overwrite || ndef.cachedNdefMessage == null) {
                    // connect and write block, so they run on the IO dispatcher, and the callback
                    // is invoked from that thread.
                    uiScope.launch(Dispatchers.IO) {
                        writeMessageToTag(ndef, message)
                    }
                } else {
                    message.callback(
                        PluginResult(PluginResult.Status.ERROR,
                            JSONObject().apply { put("error", "NotAllowedError"); put("description", "Tag is not empty") })
                    )
                }
            }
            else -> {
                // A tag without Ndef may still be formattable, and format writes the message as
                // part of formatting.
                val formatable = NdefFormatable.get(tag)
                if (formatable != null) {
                    uiScope.launch(Dispatchers.IO) {
                        writeMessageToTag(formatable, message)
                    }
                } else {
                    message.callback(
                        PluginResult(PluginResult.Status.ERROR,
                            JSONObject().apply { put("error", "NotSupportedError"); put("description", "NDEF technology not found") })
                    )
                }
            }
        }
    }

    // Blocking write of the pending message to an NDEF tag; reports the outcome through the message callback.
    private fun writeMessageToTag(ndef: Ndef, message: PendingMessage) {
        try {
            ndef.connect()
            ndef.writeNdefMessage(message.message)
            message.callback(PluginResult(PluginResult.Status.OK))
        } catch (e: Exception) {
            message.callback(writeFailure(e))
        } finally {
            // Failures in close are swallowed so they cannot replace the result already sent.
            try {
                ndef.close()
            } catch (ignored: Exception) {
            }
        }
    }

    // Blocking format of an unformatted tag with the pending message.
    private fun writeMessageToTag(formatable: NdefFormatable, message: PendingMessage) {
        try {
            formatable.connect()
            formatable.format(message.message)
            message.callback(PluginResult(PluginResult.Status.OK))
        } catch (e: Exception) {
            message.callback(writeFailure(e))
        } finally {
            try {
                formatable.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Any connect, write or format exception maps to NetworkError, with its message as the
     * description or, when that is null, its toString.
     */
    private fun writeFailure(e: Exception): PluginResult =
        PluginResult(PluginResult.Status.ERROR,
            JSONObject().apply { put("error", "NetworkError"); put("description", e.message ?: e.toString()) })

    // Offers the queued messages to peers.
    fun enableNdefPush() {
        NfcAdapter.getDefaultAdapter(activity)?.setNdefPushMessageCallback(this, activity)
    }

    // Stops offering messages to peers once nothing is queued for them.
    private fun disableNdefPush(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.setNdefPushMessageCallback(null, activity)
    }

    override fun createNdefMessage(event: NfcEvent): NdefMessage {
        val entry = synchronized(pendingMessages) {
            // Only a message meant for a peer, or for any target, goes to a peer
            val idx = pendingMessages.indexOfFirst { it.target == "any" || it.target == "peer" }
            if (idx >= 0) {
                val entry = pendingMessages.removeAt(idx)
                // Checks what remains after the removal so the push is switched off right after
                // the last peer-bound entry is handed out.
                val hasPending = pendingMessages.any { it.target == "any" || it.target == "peer" }

                // Acts only while ndefPushDisabled is true, and the flag is reset so the disable
                // is launched once.
                if (!hasPending && ndefPushDisabled) {
                    uiScope.launch { disableNdefPush(activity) }
                    ndefPushDisabled = false
                }

                entry
            } else {
                null
            }
        }

        if (entry != null) {
            // OK is reported before the message is returned to the adapter.
            entry.callback(PluginResult(PluginResult.Status.OK))
            return entry.message
        }

        // The return type is non-null, so with nothing queued for a peer a message holding one
        // TNF_EMPTY record is returned.
        return NdefMessage(NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))
    }
}
