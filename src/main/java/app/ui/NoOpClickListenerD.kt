package app.ui

import android.content.DialogInterface

internal class NoOpClickListenerD: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
