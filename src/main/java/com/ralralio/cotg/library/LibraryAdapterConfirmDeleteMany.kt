/*
 * Adds Delete and Cancel buttons to a dialog; only Delete runs the supplied handler, and Cancel
 * does nothing.
 */
package com.ralralio.cotg.library

import android.content.DialogInterface
import app.ui2.CallbackDialogListener
import app.ui2.NoOpDialogListener
import app.util.DialogBuilder
import com.objectiflune.captureonthego.R

internal class LibraryAdapterConfirmDeleteMany(private val deleteHandler: (DialogInterface) -> Unit)
    : (DialogBuilder) -> Unit {
    override fun invoke(dialog: DialogBuilder) {
        dialog.builder.setPositiveButton(R.string.delete, CallbackDialogListener(deleteHandler))
        dialog.builder.setNegativeButton(android.R.string.cancel, NoOpDialogListener())
    }
}
