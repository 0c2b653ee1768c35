/*
 * On click, sends the stored callback an OK result whose JSON holds buttonIndex 2 and the field's
 * text as input1. For example, empty input sends defaultText, while "abc" sends "abc".
 */
package app.dialog2

import android.content.DialogInterface
import android.widget.EditText
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import org.json.JSONObject

public class InputDialogClick2Listener(val callback: CallbackContext, val inputField: EditText, val defaultText: String):DialogInterface.OnClickListener {
	public override fun onClick(dialog: DialogInterface, which: Int): Unit { 
		val res = JSONObject()
		res.put("buttonIndex", 2)
		// Blank input falls back to the default text
		res.put("input1", inputField.text.toString().takeUnless { it.isBlank() } ?: defaultText)
		callback.sendPluginResult(PluginResult(PluginResult.Status.OK, res))
	}

}
