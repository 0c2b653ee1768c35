package app.ui

import android.content.DialogInterface
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg

internal class DevServerAltListener(
    private val cotg: Cotg,
    private val activity: BaseActivity,
    private val callback: () -> Unit
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (cotg.changeServerMode(activity, "dev")) {
            callback()
        }
    }
}
