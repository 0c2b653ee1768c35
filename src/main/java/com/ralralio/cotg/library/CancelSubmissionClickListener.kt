package com.ralralio.cotg.library

import android.view.View
import android.widget.LinearLayout
import app.util.DialogUtils
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.repository.BookItemDetails

/**
 * The "cancel submission" button of a queued form's info: asks for confirmation, and the dialog's
 * buttons are those of QueuedSubmissionAlert.
 */
class CancelSubmissionClickListener(
    private val bundleId: String,
    private val item: BookItemDetails,
    private val statusQueuedContainer: View,
    private val separator: View,
    private val container: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = v.context
        DialogUtils.buildMessageDialog(context, context.getString(R.string.cancel_submission_confirm), null,
            QueuedSubmissionAlert(bundleId, item, statusQueuedContainer, separator, container)).builder.show()
    }
}
