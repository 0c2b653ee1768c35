package app.ui2

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.ralralio.cotg.formsubmit.FormSubmitter
import com.ralralio.cotg.repository.BookItemDetails
import com.objectiflune.captureonthego.R

/**
 * Cancels the submission for the item, hides the two given views
 * and switches the status emblem to the opened icon.
 */
class MarkOpenedDialogListener(private val submissionId: String, private val details: BookItemDetails, private val primaryView: View, private val secondaryView: View, private val container: LinearLayout) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val user = details.user
        // The views below change right after the cancel starts, without waiting for it to finish.
        FormSubmitter.cancelSubmissionAsync(submissionId, user)
        primaryView.visibility = View.GONE
        secondaryView.visibility = View.GONE
        // A container with no R.id.emblem child throws NullPointerException here.
        container.findViewById<ImageView>(R.id.emblem).setImageResource(R.drawable.ic_status_opened)
    }
}
