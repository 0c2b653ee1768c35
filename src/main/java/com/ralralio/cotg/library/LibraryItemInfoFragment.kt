/*
 * Shows the details of one library item in one of two ways. If the fragment has a dialog, the
 * content goes into an AlertDialog; otherwise it goes into an elevated panel, pinned to the end
 * edge, inside a FrameLayout. Both ways build the same view through createDialogContent, which
 * reads the "bookItem" argument and fills in the title, hashtag, cover and emblem. It then hands
 * the detail rows to loadContents, either at once or after looking up the details by row id on the
 * IO dispatcher. Each row is a ViewStub that is inflated only when its value is present.
 */
package com.ralralio.cotg.library

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.model.HashtagParser
import app.ui.NavigationClickListener
import app.util.ConnectionConfig
import app.util.LogExceptionHandler
import app.util.ScopedFragment
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.BookItemDetails
import com.ralralio.cotg.repository.ContentHelper
import com.objectiflune.captureonthego.R
import java.text.DateFormat
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.common.themeColor

/**
 * Used as a dialog, the host activity must be a BaseActivity. Embedded, the host must implement
 * Delegate with a non-null profile, or no view is created.
 */
class LibraryItemInfoFragment : ScopedFragment() {
    companion object {
        private const val TAG = "BookInfoFragment"

        // Drops a midnight time part from a formatted date
        private fun trimTimeSuffix(s: String): String {
            // The suffix only matches when the locale's date-time format prints midnight as
            // "00:00:00". Then those eight characters and the spaces before them are removed. A
            // 12-hour format such as "12:00:00 AM" keeps its time part.
            val suffix = "00:00:00"
            return if (s.endsWith(suffix)) {
                s.substring(0, s.length - suffix.length).trim()
            } else
                s
        }

        private fun setFormattedText(root: View, @IdRes viewId: Int, @StringRes formatResId: Int, vararg args: Any?) {
            // After inflate() the ViewStub leaves the hierarchy, so each stub id can be filled
            // only once per inflated layout.
            val stub = root.findViewById<ViewStub>(viewId)
            val text = stub.inflate() as TextView
            text.text = root.resources.getString(formatResId, *args)
        }

        fun loadContents(container: LinearLayout, contents: BookItemDetails) {
            val context = container.context

            // This counts the rows in the first group. It starts at 1 because the type row is
            // always set.
            var nbInfos = 1

            // docType 1 wins over format, so a template whose format is 3 still shows as a
            // template. Any other combination gives an empty type string.
            val docType = when {
                contents.docType == 1 -> Cotg.app.getString(R.string.doc_type_template)
                contents.format == 1 -> Cotg.app.getString(R.string.doc_type_pdf)
                contents.format == 3 -> Cotg.app.getString(R.string.doc_type_form)
                else -> ""
            }
            setFormattedText(container, R.id.text_format, R.string.doc_type, docType)

            val author = contents.author
            if (!author.isNullOrEmpty()) {
                setFormattedText(container, R.id.text_author, R.string.author, author)
                nbInfos++
            }

            // The page count is left out for format 3, and also whenever the count is zero or
            // less.
            if (contents.format != 3) {
                val nbPages = contents.pageCount
                if (nbPages > 0) {
                    setFormattedText(container, R.id.text_nbpages, R.string.n_pages, nbPages.toString())
                    nbInfos++
                }
            }

            val description = contents.description
            if (!description.isNullOrEmpty()) {
                setFormattedText(container, R.id.text_description, R.string.doc_description, description)
                nbInfos++
            }

            // If there is no author, no positive page count and no description, nbInfos stays at 1
            // and the separator is hidden.
            if (nbInfos <= 1)
                container.findViewById<View>(R.id.group_separator).visibility = View.GONE

            // Templates (docType 1) get no status row at all.
            if (contents.docType != 1) {
                when (contents.status) {
                    0 -> setFormattedText(container, R.id.text_status, R.string.status, context.resources.getString(R.string.status_unopened))
                    1 -> {
                        // A null statusTime fills the "last opened" text with an empty date.
                        val dateStr = if (contents.statusTime != null) {
                            DateFormat.getDateTimeInstance().format(contents.statusTime)
                        } else
                            ""
                        setFormattedText(container, R.id.text_status, R.string.status, context.resources.getString(R.string.status_last_open, dateStr))
                    }
                    // The queued state (2) does not use the text_status row. It inflates its own
                    // container with a cancel button and reveals the status separator. The
                    // listener receives that container, the separator and the parent so it can act
                    // on them.
                    2 -> {
                        val stub = container.findViewById<ViewStub>(R.id.status_queued_container).inflate()
                        val statusSeparator = container.findViewById<View>(R.id.status_separator)
                        statusSeparator.visibility = View.VISIBLE

                        val dateStr = if (contents.statusTime != null) {
                            DateFormat.getDateTimeInstance().format(contents.statusTime)
                        } else
                            ""
                        // A null or blank comment adds nothing. Otherwise it is appended in
                        // parentheses, so "late" becomes " (late)".
                        val statusComment = contents.statusComment?.let {
                            if (it.isNotBlank()) {
                                " ($it)"
                            } else {
                                null
                            }
                        } ?: ""

                        val queuedStr = "${context.resources.getString(R.string.status_submit_queued_on, dateStr)}$statusComment"
                        stub.findViewById<TextView>(R.id.status_queued).apply {
                            text = queuedStr
                        }

                        val bundleId = contents.bundleId
                        val cancelBtn = stub.findViewById<View>(R.id.cancel_submission)
                        cancelBtn.setOnClickListener(CancelSubmissionClickListener(bundleId, contents, stub, statusSeparator, container))
                    }
                    3 -> {
                        val dateStr = if (contents.statusTime != null) {
                            DateFormat.getDateTimeInstance().format(contents.statusTime)
                        } else
                            ""
                        setFormattedText(container, R.id.text_status, R.string.status, context.resources.getString(R.string.status_submited_on, dateStr))
                    }
                    4 -> {
                        val dateStr = if (contents.statusTime != null) {
                            DateFormat.getDateTimeInstance().format(contents.statusTime)
                        } else
                            ""
                        // The comment is built the same way as in the queued case and appended
                        // after the "submit failed" text.
                        val statusComment = contents.statusComment?.let {
                            if (it.isNotBlank()) {
                                " ($it)"
                            } else {
                                null
                            }
                        } ?: ""
                        setFormattedText(container, R.id.text_status, R.string.status, context.resources.getString(R.string.status_submit_failed_on, dateStr)+statusComment)
                    }
                }
            }

            val pubDate = contents.published
            if (pubDate != null) {
                // The publication, acquisition and auto-remove dates each show only when non-null.
                // Each is trimmed of a midnight time part.
                setFormattedText(container, R.id.text_pubdate, R.string.publication_date, trimTimeSuffix(DateFormat.getDateTimeInstance().format(pubDate)))
            }

            val installDate = contents.installed
            if (installDate != null) {
                setFormattedText(container, R.id.text_instdate, R.string.acquisition_date, trimTimeSuffix(DateFormat.getDateTimeInstance().format(installDate)))
            }

            val autoRemoveDate = contents.expired
            if (autoRemoveDate != null) {
                setFormattedText(container, R.id.text_autoremove, R.string.auto_remove, trimTimeSuffix(DateFormat.getDateTimeInstance().format(autoRemoveDate)))
            }

            val sizeOnDisk = contents.sizeOnDisk
            if (sizeOnDisk > 0) {
                var unit = 0
                var size = sizeOnDisk.toDouble()
                // The size is divided by 1024 until it drops below 1024 or reaches unit 4. For
                // example, 1536 bytes becomes 1.5 at unit 1 (kilobytes). The cap keeps very large
                // sizes in terabytes, so the else branch below cannot be reached.
                while (size >= 1024 && unit < 4) {
                    size /= 1024
                    unit++
                }

                val nbf = NumberFormat.getInstance()
                // At most one decimal digit is shown, so 1.53 is displayed as 1.5 and a whole
                // number shows no decimals.
                nbf.setMaximumFractionDigits(1)
                val fileSizeStr = when(unit) {
                    0 -> context.getString(R.string.size_unit_bytes, nbf.format(size))
                    1 -> context.getString(R.string.size_unit_kb, nbf.format(size))
                    2 -> context.getString(R.string.size_unit_mo, nbf.format(size))
                    3 -> context.getString(R.string.size_unit_gb, nbf.format(size))
                    4 -> context.getString(R.string.size_unit_tb, nbf.format(size))
                    else -> ""
                }
                setFormattedText(container, R.id.text_filesize, R.string.file_size, fileSizeStr)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws if the host is not a BaseActivity. The dialog path takes its profile
        // from activity.settings rather than from Delegate.
        val activity = activity as BaseActivity

        val inflater = LayoutInflater.from(activity)
        val layout = createDialogContent(inflater,null, activity.settings)

        val builder = AlertDialog.Builder(activity)
        builder.setView(layout)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        // The animation is set here because the dialog's window exists only after onCreateDialog
        // has run. When there is no dialog, the safe calls make this a no-op.
        dialog?.window?.attributes?.windowAnimations = R.style.anim_dialog_fade
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When shown as a dialog, the content was already placed in the AlertDialog, so no
        // separate view is returned.
        if (dialog != null)
            return null

        val activity = activity
        val delegate = if (activity is Delegate)
            activity
        else {
            if (activity != null)
                Log.w(TAG, "The parent activity should implement BookInfoFragment.Delegate")
            null
        }
        // Without a Delegate host that supplies a profile, the fragment shows nothing.
        val profile = delegate?.profile ?: return null

        val opaqueLayout = createDialogContent(inflater, container, profile)
        opaqueLayout.elevation = opaqueLayout.resources.getDimension(R.dimen.popup_elevation)
        opaqueLayout.setBackgroundColor(inflater.context.themeColor(R.attr.colorBackgroundFloating, 0))

        val root = FrameLayout(inflater.context)
        // Taps on the surrounding FrameLayout are handled by NavigationClickListener.
        root.setOnClickListener(NavigationClickListener(7, this))
        val opaqueLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        opaqueLp.gravity = Gravity.END

        // The optional "valign" argument is ORed into the gravity. For example, Gravity.BOTTOM
        // gives END|BOTTOM. If it is absent, only END applies and the panel sits at the top.
        val vGravity = arguments?.getInt("valign") ?: 0
        opaqueLp.gravity = opaqueLp.gravity or vGravity

        opaqueLp.rightMargin = resources.getDimensionPixelSize(R.dimen.margin_6)
        // The left margin copies the right one so the panel has equal side margins.
        opaqueLp.leftMargin = opaqueLp.rightMargin

        root.addView(opaqueLayout, opaqueLp)

        return root
    }

    private fun createDialogContent(inflater: LayoutInflater, container: ViewGroup?, profile: ConnectionConfig): View {
        val contents = arguments?.getParcelable<BookItem>("bookItem")
        val doc = inflater.inflate(R.layout.library_book_info, container, false)

        // Without a "bookItem" argument, the bare layout is returned with nothing filled in.
        if (contents == null)
            return doc

        val containerInfos = doc.findViewById<LinearLayout>(R.id.container)

        val bookCover = containerInfos.findViewById<ImageView>(R.id.book_cover)
        val emblem = containerInfos.findViewById<ImageView>(R.id.emblem)
        var emblemRes = 0
        // Only format 3 items get an emblem. Templates show the template icon; other items map
        // status 1–4 to opened, warning, success and error, and anything else shows unopened. An
        // emblemRes of 0 leaves the emblem empty.
        if (contents.format == 3) {
            emblemRes = if (contents.docType == 1)
                R.drawable.ic_status_template
            else {
                if (contents.status == 1)
                    R.drawable.ic_status_opened
                else if (contents.status == 2)
                    R.drawable.ic_status_warning
                else if (contents.status == 3)
                    R.drawable.ic_status_success
                else if (contents.status == 4)
                    R.drawable.ic_status_error
                else
                    R.drawable.ic_status_unopened
            }
        }

        // The cover is loaded in a coroutine of the fragment's scope, and failures go to
        // LogExceptionHandler. If no bitmap is returned, format 1 falls back to the PDF icon and
        // every other format to the form icon.
        launch(LogExceptionHandler(TAG)) {
            val bitmap = BookCoverPage.getCoverImage(contents.file, contents.format, BookCoverPage.Resolution.MEDIUM)
            if (bitmap != null) {
                bookCover.setImageBitmap(bitmap)
            } else
                bookCover.setImageResource(if (contents.format == 1) R.drawable.ic_document_pdf else R.drawable.ic_document_form)

            if (emblemRes != 0)
                emblem.setImageResource(emblemRes)
        }

        bookCover.setOnClickListener {
            launch(LogExceptionHandler(TAG)) {
                val activity = activity
                if (activity != null)
                    // The book is opened only if the fragment is still attached. A null profile
                    // user is passed as an empty string.
                    Cotg.app.openBook(contents, activity, profile.user ?: "")
            }
        }

        val title = containerInfos.findViewById<TextView>(R.id.book_title)
        // The title is split into its main text and an optional hashtag. The hashtag stub is
        // inflated only when a hashtag is present.
        val (mainTitle, hashtag) = HashtagParser.splitHashtag(contents.title)
        title.text = mainTitle
        if (hashtag != null) {
            val stubText = containerInfos.findViewById<ViewStub>(R.id.hashtag).inflate() as TextView
            stubText.text = hashtag
        }

        // A BookItemDetails already holds every field loadContents needs. A plain BookItem is
        // looked up again by rowId and profile user on Dispatchers.IO. If that lookup returns
        // null, no detail rows appear.
        if (contents is BookItemDetails) {
            loadContents(containerInfos, contents)
        } else {
            val bookId = contents.rowId
            launch(LogExceptionHandler(TAG)) {
                val details = withContext(Dispatchers.IO) {
                    val profileId = profile.user ?: ""
                    ContentHelper.findBookItemById(bookId, profileId)
                }
                if (details != null)
                    loadContents(containerInfos, details)
            }
        }
        return doc
    }

    /**
     * The host activity implements this to supply the profile used when the fragment is embedded
     * rather than shown as a dialog.
     */
    interface Delegate {
        val profile: ConnectionConfig?
        fun onRefresh()
    }

}
