/*
 * Sets up the yes/no buttons of a dialog about a queued submission when invoked with a
 * DialogBuilder. Yes goes to MarkOpenedDialogListener, which gets the bundle id, the item and the
 * views to update. No goes to a listener that does nothing.
 */
package com.ralralio.cotg.library

import android.view.View
import android.widget.LinearLayout
import app.ui2.MarkOpenedDialogListener
import app.ui2.NoOpDialogListener
import app.util.DialogBuilder
import com.ralralio.cotg.repository.BookItemDetails
import com.objectiflune.captureonthego.R

class QueuedSubmissionAlert(
    private val bundleId: String,
    private val item: BookItemDetails,
    private val statusQueuedContainer: View,
    private val separator: View,
    private val container: LinearLayout
): (DialogBuilder) -> Unit {

    override fun invoke(dialog: DialogBuilder) {
        dialog.builder.setPositiveButton(R.string.yes, MarkOpenedDialogListener(bundleId, item, statusQueuedContainer, separator, container))
        dialog.builder.setNegativeButton(R.string.no, NoOpDialogListener())
    }

}
