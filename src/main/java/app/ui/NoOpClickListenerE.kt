package app.ui

import android.content.DialogInterface

internal class NoOpClickListenerE: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
