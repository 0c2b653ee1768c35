package app.ui

import android.content.DialogInterface

internal class NoOpClickListenerF: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
