/*
 * Shows the details of one book item: its title and optional hashtag, an info text, a cover image
 * and a control that either opens the book, starts its download or shows download progress. The
 * item comes from the fragment arguments in onCreate, and the bookItem setter writes replacements
 * back so the arguments stay current. onCreateView builds the info text at once when it already
 * has full details, or loads them by row id on the IO dispatcher first. updateRepoExpiration then
 * refetches expiration and lifetime from Apollo, redraws the text on the main thread and saves the
 * values to the database. The button state is read from the installed flag and from the shared
 * LibraryService download map, and progress arrives through updateDownloadProgress.
 */
package com.ralralio.cotg.store

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.model.HashtagParser
import app.ui.NavigationClickListener
import app.util.CoroutineFragment
import app.util.ConnectionConfig
import app.util.LogExceptionHandler
import com.ralralio.utility.DateConverter

import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.BookItemDetails
import com.ralralio.cotg.repository.BookItemDetails.BookItemDetailsDraft
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.CoverImage

import com.objectiflune.captureonthego.R

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DepotItemInfoFragment: CoroutineFragment() {
    internal var listener: ItemInfoListener? = null
    var downloadButton: TextView? = null
    private var progressBar: ProgressBar? = null
    private var cancelButton: View? = null
    private var showActivityTitle = false
    /**
     * The setter only rewrites the argument when the arguments already hold a different instance,
     * so arguments that never carried an item stay without one.
     */
    var bookItem: BookItem = BookItemDetails(BookItemDetailsDraft())
        set(t) {
            field = t
            val arguments = arguments
            if (arguments != null) {
                val current = arguments.getParcelable<BookItem>(ARGUMENT_BOOK_ITEM)
                if (current != null && current !== t) {
                    arguments.putParcelable(ARGUMENT_BOOK_ITEM, t)
                }
            }
        }

    interface ItemInfoListener {
        /** The book was opened from here. */
        fun onBookOpenRequested(item: BookItem) {}
        /**
         * Unlike the other two callbacks this one has no default body, so every implementer must
         * provide it.
         */
        fun onBookChanged(item: BookItem)
        /** The book's download started, so it is no longer waiting. */
        fun onBookRemoved(item: BookItem) {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val fragment = parentFragment
        // A parent fragment that implements the listener takes precedence over the hosting
        // activity.
        if (fragment is ItemInfoListener) {
            listener = fragment
        } else if (context is ItemInfoListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            bookItem = it.getParcelable(ARGUMENT_BOOK_ITEM) ?: BookItemDetails(BookItemDetailsDraft())

            // Bit test on the flags: flags 3 gives 3 and 1 = 1, so the title is shown; flags 2
            // gives 0, so it is not.
            showActivityTitle = it.getInt(ARGUMENT_FLAGS, 0) and FLAG_BUNDLE_INFO_ACTIVITY_TITLE == FLAG_BUNDLE_INFO_ACTIVITY_TITLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a host that is not a BaseActivity, no view is created at all.
        val activity = requireActivity() as? BaseActivity ?: return null
        val v = inflater.inflate(R.layout.bundle_info_view, container, false)!!

        // Snapshot taken at view creation; the cancel listener and the cover loading keep using it
        // even after bookItem is replaced.
        val fullBundleItem = bookItem

        downloadButton = v.findViewById(R.id.button_download)
        progressBar = v.findViewById(R.id.download_progress)
        cancelButton = v.findViewById<View>(R.id.button_cancel)
            .also {
                it.setOnClickListener(NavigationClickListener(8, fullBundleItem))
            }

        // The hashtag view lives in a ViewStub and is only inflated when the title actually
        // carries a hashtag.
        val (title, hashtag) = HashtagParser.splitHashtag(fullBundleItem.title)
        if (showActivityTitle) {
            val titleContainer = v.findViewById<View?>(R.id.wrapper_container)
            // In a horizontal wrapper layout the activity title is cleared instead of set.
            activity.title = if (titleContainer is LinearLayout && titleContainer.orientation == LinearLayout.HORIZONTAL) "" else title
        }
        val titleView = v.findViewById<TextView>(R.id.title_view)
        titleView.text = title
        hashtag?.let {
            val tagView = (v.findViewById<View>(R.id.hashtag) as ViewStub).inflate() as TextView
            tagView.text = it
        }

        val settings = activity.settings
        val infoView = v.findViewById<TextView>(R.id.info_view)
        // Full details are shown synchronously; anything else is looked up by rowId, and if the
        // lookup finds nothing the info text stays empty.
        if (fullBundleItem is BookItemDetails) {
            infoView.text = buildInfoText(Cotg.getInstance(), fullBundleItem)

            updateRepoExpiration(infoView, fullBundleItem, settings)
        } else launch {
            val userId = activity.settings?.user ?: ""
            val refreshedBundleItem = withContext(Dispatchers.IO) {
                 ContentHelper.findBookItemById(fullBundleItem.rowId, userId)
            }
            if (refreshedBundleItem != null) {
                // Goes through the setter, so the refreshed item also replaces the one stored in
                // the arguments.
                bookItem = refreshedBundleItem
                infoView.text = buildInfoText(Cotg.getInstance(), refreshedBundleItem)

                updateRepoExpiration(infoView, refreshedBundleItem, settings)
            }
        }


        val userId = settings.user
        // Initial state never shows a retry; a missing user becomes an empty id.
        updateDownloadButtonState(userId ?: "", false)

        val coverImageView = v.findViewById<ImageView>(R.id.cover_image)
        val emblemImageView = v.findViewById<ImageView>(R.id.emblem)
        val params = coverImageView.layoutParams
        // Only docType 1 gets an emblem; resource id 0 leaves the emblem empty.
        emblemImageView.setImageResource(
            when (fullBundleItem.docType) {
                1 -> R.drawable.ic_status_template     // 1: StatusTemplate
                else -> 0
            }
        )
        fullBundleItem.coverUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            launch {
                val bitmap = CoverImage.getImage(params.width, params.height, settings, fullBundleItem.bundleId, url)
                // onDestroyView nulls downloadButton, so this check skips the update once the view
                // is gone.
                if (downloadButton != null) {
                    if (bitmap != null) {
                        coverImageView.setImageBitmap(bitmap)
                    } else {
                        coverImageView.setImageResource(
                            if (fullBundleItem.format == 1) R.drawable.ic_document_pdf     // 1: Pdf
                            else R.drawable.ic_document_form)
                    }
                }
            }
        } ?: coverImageView.setImageResource(
            if (fullBundleItem.format == 1) R.drawable.ic_document_pdf     // 1: Pdf
            else R.drawable.ic_document_form)

        return v
    }

    /**
     * Needs an active session and a user; otherwise the stored values are shown unchanged.
     */
    private fun updateRepoExpiration(view: TextView, fullBundleItem: BookItemDetails, profile: ConnectionConfig) {
        val app = Cotg.getInstance()
        if (!app.hasActiveSessions()) return
        if (profile.user == null) return

        launch(Dispatchers.IO + LogExceptionHandler("BundleInfoViewFragment")) {
            val apollo = Apollo(profile)
            val infos = apollo.getBookParticularInfo(
                    fullBundleItem.bundleId,
                    listOf("expiration", "lifetime"))
            val expiration = infos["expiration"] as? Date
            val lifespan   = infos["lifetime"]   as? Long
            // Content items without repo expiration defined are marked as Never (= null)
            // Docs w/o lifetime are set to 0L
            var somethingChanged = (expiration == null) != (fullBundleItem.repoExpire==null)
                    || (lifespan == null) != (fullBundleItem.lifespan==0L)
            // The !! holds here because matching nullness with a non-null expiration means
            // repoExpire is non-null too.
            if (!somethingChanged && expiration != null) somethingChanged = expiration.compareTo(fullBundleItem.repoExpire!!) != 0
            if (!somethingChanged && lifespan != null) somethingChanged = fullBundleItem.lifespan != lifespan
            if (somethingChanged) {
                // Only a draft copy gets the new values; the displayed text and the database row
                // change, while fullBundleItem itself keeps the old ones.
                BookItemDetailsDraft(fullBundleItem).let { b ->
                    b.repoExpire = expiration
                    b.lifespan = lifespan ?: 0L

                    // Views may only be touched on the main thread
                    withContext(Dispatchers.Main) {
                        view.text = buildInfoText(app, BookItemDetails(b))
                    }

                    // Update database
                    val data = ContentValues().apply {
                        // Expiration is stored as epoch seconds, and a null lifetime is written as
                        // null.
                        put("RepoExpire", DateConverter.toEpochSeconds(expiration))
                        put("Lifespan", lifespan)
                    }
                    ContentHelper.updateBookItemValues(fullBundleItem.rowId, data)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Makes updateDownloadButtonState return early and lets pending cover loads skip their
        // view update.
        downloadButton = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Updates the state of the download button:
     * either status "download in progress" => display the progressbar and the cancel button
     * status "download still needed" => display the button for download (a)
     * status "download finished" => display the button for opening (b)
     *
     * (a) if failed, the button offers a retry
     * (b) the button opens the book and notifies the listener when that succeeded
     */
    fun updateDownloadButtonState(userId: String, failed: Boolean) {
        // Does nothing until onCreateView has found all three views.
        val button = downloadButton ?: return
        val progressBar = progressBar ?: return
        val cancelButton = cancelButton ?: return

        val bookItem = bookItem
        // An installed book offers Open; the click reads the current bookItem rather than the
        // snapshot it was built with.
        if (bookItem.installed != null) {
            progressBar.visibility = View.GONE
            cancelButton.visibility = View.GONE
            button.visibility = View.VISIBLE
            button.text = Cotg.getInstance().getString(R.string.open)
            button.setOnClickListener {
                launch {
                    if (Cotg.getInstance().openBook(this@DepotItemInfoFragment.bookItem, button.context, userId)) {
                        // The listener hears about it only when openBook reports success.
                        listener?.onBookOpenRequested(this@DepotItemInfoFragment.bookItem)
                    }
                }
            }
        } else {
            // A progress entry in the shared map means a download is running: -1 shows an
            // indeterminate bar, 40 shows the bar at 40.
            val downloadState = LibraryService.downloadStates[bookItem.bundleId]
            val progress = downloadState?.progress
            if (progress != null) {
                progressBar.visibility = View.VISIBLE
                cancelButton.visibility = View.VISIBLE
                button.visibility = View.GONE

                if (progress < 0) {
                    progressBar.isIndeterminate = true
                } else {
                    progressBar.isIndeterminate = false
                    progressBar.progress = progress
                }

                // Registers this fragment for further progress updates each time this branch runs.
                LibraryService.addProgressListener(bookItem.bundleId, ::updateDownloadProgress)
            } else {
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE
                button.visibility = View.VISIBLE
                // With no download running, the failed flag only picks the Retry or Download
                // label.
                button.text = Cotg.getInstance().getString(if (failed) R.string.retry else R.string.download)
                button.setOnClickListener(DepotDownloadClickListener(progressBar, cancelButton, button, this))
            }
        }
    }

    /**
     * Returns true only for a matching bundle id and posts the bar update through launch onto the
     * fragment's coroutine scope.
     */
    fun updateDownloadProgress(bundleId: String, progress: Int): Boolean {
        if (bundleId == bookItem.bundleId) {
            launch {
                progressBar?.isIndeterminate = false
                progressBar?.progress = progress
            }
            return true
        }
        return false
    }

    companion object {
        const val ARGUMENT_BOOK_ITEM = "bookItem"
        const val ARGUMENT_FLAGS = "flags"
        const val FLAG_BUNDLE_INFO_ACTIVITY_TITLE = 1

        /**
         * The doc type is picked in order, so docType 1 wins over any format, and unknown types
         * leave the label empty.
         */
        fun buildInfoText(context: Cotg, bookItem: BookItemDetails) = SpannableStringBuilder().apply {
            append(
                context.getString(R.string.doc_type, when {
                    bookItem.docType == 1   -> context.getString(R.string.doc_type_template)    // 1: StatusTemplate
                    bookItem.format == 1    -> context.getString(R.string.doc_type_pdf)         // 1: Pdf
                    bookItem.format == 3    -> context.getString(R.string.doc_type_form)        // 3: Form
                    else -> ""
                })
            ).append('\n')
            bookItem.author?.takeUnless { it.isBlank() }?.let {
                append(context.getString(R.string.author, it)).append('\n')
            }
            bookItem.published?.let {
                append(context.getString(R.string.publication_date, DateFormat.getDateTimeInstance().format(it))).append('\n')
            }
            bookItem.repoExpire?.let {
                append(context.getString(R.string.doc_depot_expire, DateFormat.getDateTimeInstance().format(it))).append('\n')
            }
            if (bookItem.lifespan > 0L) {
                // Lifespan is in seconds and integer division gives whole days: 172800 shows 2,
                // 100000 shows 1.
                append(context.getString(R.string.doc_bookshelf_lifetime, bookItem.lifespan / 24/ 3600)).append('\n')
            }
            // A page count is only listed for format 1 with at least one page.
            if (bookItem.format == 1 && bookItem.pageCount > 0) {
                append(context.getString(R.string.n_pages, bookItem.pageCount.toString())).append('\n')
            }
            bookItem.description?.takeUnless { it.isBlank() }?.let {
                // Descriptions are HTML; from Android N on the legacy mode flag is passed, older
                // versions use the single-argument form.
                append(context.getString(R.string.doc_description,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY, null, null)
                        else Html.fromHtml(it)))
            }
        }
    }
}
