/*
 * Dialog button handler that clears the app cache through Cotg for the given activity, whichever
 * button was pressed.
 */
package app.ui

import android.content.DialogInterface
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg

internal class CotgActionListener(
    private val activity: BaseActivity
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        Cotg.clearAppCache(activity)
    }
}
