package app.ui

import android.content.DialogInterface
import app.util.AppPrefs
import com.ralralio.cotg.BaseActivity

internal class IgnoreGapiErrorAltListener(
    private val activity: BaseActivity,
    private val errorCode: Int
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        AppPrefs.putInt(AppPrefs.get(activity), "GAPIErrorIgnore", errorCode)
    }
}
