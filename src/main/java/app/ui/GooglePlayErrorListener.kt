/*
 * Dialog button handler that tries to resolve a Google Play services error for the stored error
 * code. GoogleApiAvailability supplies a PendingIntent for the resolution, which is sent when
 * present; when none exists, a long toast says the services are unsupported.
 */
package app.ui

import android.content.DialogInterface
import android.util.Log
import android.widget.Toast
import app.util.DialogBuilder
import com.ralralio.cotg.BaseActivity
import com.objectiflune.captureonthego.R
import com.google.android.gms.common.GoogleApiAvailability
import java.util.concurrent.CancellationException

internal class GooglePlayErrorListener(
    builder: DialogBuilder,
    private val availability: GoogleApiAvailability,
    private val activity: BaseActivity,
    private val errorCode: Int
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        try {
            val intent = availability.getErrorResolutionPendingIntent(activity, errorCode, 0)
            if (intent != null) {
                intent.send()
            }
            else {
                Toast.makeText(activity, R.string.google_play_services_unsupported_text, Toast.LENGTH_LONG).show()
            }
        }
        catch (e: CancellationException) {
            // Cancellation is rethrown; any other failure, such as a canceled PendingIntent, is
            // only logged as a warning.
            throw e
        }
        catch (e: Throwable) {
            Log.w("MessageReceiverService", e.message ?: e::class.java.name)
        }
    }
}
