/*
 * Dialog button handler that reads a typed password, hashes it with MessageDigest and compares the
 * digest against a fixed series of stored values. The first matching value picks one action on the
 * shared Cotg object: a hidden settings or info screen, a switch to the beta server, a debug-level
 * toggle, a cache clear, or setting secretModeEnabled. Input that is empty after trimming, or that
 * matches nothing, does nothing.
 */
package app.ui

import android.content.DialogInterface
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import java.security.MessageDigest
import java.util.concurrent.CancellationException

internal class DebugPasswordListener(
    private val input: EditText,
    private val cotg: Cotg,
    private val activity: BaseActivity
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface ,which: Int) {
        // Trimming first means surrounding spaces do not change the digest, so " abc " hashes the
        // same as "abc".
        val password = input.text.toString().trim()
        if (password.isNotEmpty()) {
            if (!password.isBlank()) {
                try {
                    // The entered password is matched by its digest against known values
                    val digest = MessageDigest.getInstance("").digest(password.toByteArray())
                    // Arrays are compared with contentEquals because == on arrays checks identity;
                    // the checks run in order and only the first match acts.
                    if (digest.contentEquals(byteArrayOf())) {
                        cotg.showHiddenSettings(activity)
                    } else if (digest.contentEquals(byteArrayOf())) {
                        cotg.changeServerMode(activity, "beta")
                    } else if (digest.contentEquals(byteArrayOf())) {
                        cotg.showHiddenInfo(activity)
                    } else if (digest.contentEquals(byteArrayOf()) || digest.contentEquals(byteArrayOf())) {
                        val level = cotg.debugLevel
                        // Level 10 is left untouched here. Otherwise the level toggles: 6 becomes
                        // 0, and any other value such as 0 becomes 6, and the toast reads the new
                        // level back to pick its text.
                        if (level == 10) {
                            Toast.makeText(activity, "You are super user! Debug Mode is already activated.", Toast.LENGTH_SHORT).show()
                        } else {
                            cotg.updateDebugLevel(if (level == 6) 0 else 6, true)
                            Toast.makeText(
                                activity,
                                if (cotg.debugLevel == 6) "Agreed, Debug Mode activated" else "Debug mode disabled",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else if (digest.contentEquals(byteArrayOf())) {
                        // Toggles between 10 and 0: at 10 it drops to 0, and from any other level
                        // it rises to 10.
                        cotg.updateDebugLevel(if (cotg.debugLevel == 10) 0 else 10, true)
                        Toast.makeText(
                            activity,
                            if (cotg.debugLevel == 10) "okay... Superman!" else "No, you are not!",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (digest.contentEquals(byteArrayOf())) {
                        cotg.updateDebugLevel(if (cotg.debugLevel == 10) 0 else 10, true)
                        Toast.makeText(
                            activity,
                            if (cotg.debugLevel == 10) "" else "No, you are not!",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (digest.contentEquals(byteArrayOf())) {
                        Cotg.clearAppCache(activity)
                    } else if (digest.contentEquals(byteArrayOf())) {
                        cotg.secretModeEnabled = true
                        Toast.makeText(activity, "I will!", Toast.LENGTH_SHORT).show()
                    } else if (digest.contentEquals(byteArrayOf())) {
                        cotg.secretModeEnabled = false
                        Toast.makeText(activity, "OK! Fine...", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the general catch below does not swallow it; any
                    // other failure is only logged as a warning.
                    throw e
                } catch (e: Throwable) {
                    Log.w("Cotg", e.message ?: e.javaClass.name)
                }
            }
        }
    }
}
