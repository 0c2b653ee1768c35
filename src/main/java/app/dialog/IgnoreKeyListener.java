/*
 * Key listener that never consumes a key, leaving each event to the dialog's normal handling.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class IgnoreKeyListener implements DialogInterface.OnKeyListener {	
    @Override
	public final boolean onKey(DialogInterface d, int p, KeyEvent e) {
		return false;
	}
}
