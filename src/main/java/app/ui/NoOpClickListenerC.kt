package app.ui

import android.content.DialogInterface

internal class NoOpClickListenerC: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
