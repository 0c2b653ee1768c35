/*
 * Button listener that, on any click, sends the stored callback an OK plugin result with the fixed
 * index 3, ignoring which.
 */
package app.dialog2

import android.content.DialogInterface
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult

public class DialogClick3Listener(val callback: CallbackContext):DialogInterface.OnClickListener {
	public override fun onClick(dialog: DialogInterface, which: Int): Unit { 
		callback.sendPluginResult(PluginResult(PluginResult.Status.OK, 3))
	}

}
