/*
 * Reports every click on its dialog button as the error "cancel" through the callback context
 * passed in, ignoring which button fired.
 */
package app.dialog;

import android.content.DialogInterface;

import com.ralralio.cordova.CallbackContext;

import kotlin.jvm.internal.Intrinsics;

public final class CancelClickListener implements DialogInterface.OnClickListener {	
	@Override
	public final void onClick(DialogInterface d, int p) {
		CallbackContext callbackContext = this.callbackContext;
		// A null captured context throws here, before error is called.
		Intrinsics.checkNotNullExpressionValue(callbackContext, "$callbackContext");
		callbackContext.error("cancel");
	}

	public CancelClickListener(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
	
	public final CallbackContext callbackContext;
}
