package app.ui

import android.content.DialogInterface

internal class NoOpClickListenerB: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
