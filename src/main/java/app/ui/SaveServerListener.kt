/*
 * Saves the chosen custom server URL and its name in the app preferences, then runs the callback.
 */
package app.ui

import android.content.DialogInterface
import app.util.AppPrefs
import com.ralralio.cotg.ServerConfigDialog

internal class SaveServerListener(
    private val dialog: ServerConfigDialog,
    private val serverUrl: String,
    private val callback: () -> Unit
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        AppPrefs.get(dialog).edit().putString("CustomServerUrl.store", serverUrl).also {
            // The name comes from the first dialog row whose url equals serverUrl, or "Unknown" if
            // none does; both values are written in one apply.
            val serverId = dialog.rows.find { serverUrl == it.url }?.name ?: "Unknown"
            it.putString("CustomServerId.store", serverId).apply()
        }
        callback()
    }
}
