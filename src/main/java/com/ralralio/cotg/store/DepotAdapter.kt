package com.ralralio.cotg.store

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.HashtagParser
import app.util.ConnectionConfig
import app.util.getUserBoolean
import app.util.getUserInt
import app.util.getUserString
import app.util.putUserString
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.CoverImage
import com.ralralio.utility.EmblemableImageView
import com.objectiflune.captureonthego.R
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.AppPrefs

class DepotAdapter(
		uiScope: CoroutineScope,
		val profile: ConnectionConfig,
		private val inflater: LayoutInflater,
		val layoutManager: GridLayoutManager,
		point: Point
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	companion object {
		private const val TAG = "DepotAdapter"
	}

	class ViewHolder(view: View, val uiScope: WeakReference<CoroutineScope>)
			: RecyclerView.ViewHolder(view), View.OnClickListener {
		internal val coverView: EmblemableImageView = itemView.findViewById(R.id.store_cover)
		val titleView: TextView = itemView.findViewById(R.id.store_title)
		val authorView: TextView = itemView.findViewById(R.id.store_author)
		val dateView: TextView = itemView.findViewById(R.id.store_extra_text)
		val hashtagStub: ViewStub = itemView.findViewById(R.id.hashtag)
		var hashtagView: TextView? = null
		val downloadButton: View = itemView.findViewById(R.id.button_download)
		val openButton: View = itemView.findViewById(R.id.button_open)
		val downloadProgress: ProgressBar = itemView.findViewById(R.id.download_progress)
		var isDownloading: Boolean = false
		var bookItem: BookItem = BookItem(BookItem.BookItemDraft())

		init {
			itemView.setOnClickListener(this)
		}

		fun startDownload(user: String, view: View) {
			// Disabled until openBook returns, so the book is not opened twice.
			view.isEnabled = false
			uiScope.get()?.launch {
				Cotg.app.openBook(bookItem, view.context, user)

				view.isEnabled = true
			}
		}

		fun updateDownloadState() {
			isDownloading = true
			downloadButton.visibility = View.GONE
			downloadProgress.visibility = View.VISIBLE
			openButton.visibility = View.GONE
			downloadProgress.isIndeterminate = true

			LibraryService.startDownloadAndInstall(bookItem, false, ::onDownloadProgress)
		}

		fun onDownloadProgress(bundleId: String, progress: Int): Boolean {
			// Returns true only for this holder's current bundle; progress is applied through
			// uiScope, and dropped if that scope is gone.
			if (bundleId == bookItem.bundleId) {
				uiScope.get()?.launch {
					downloadProgress.isIndeterminate = false
					downloadProgress.progress = progress
				}
				return true
			}
			return false
		}

		override fun onClick(cell: View) {
			// A rowId of 0 is what the holder starts with, so a click before any bind does
			// nothing.
			if (bookItem.rowId == 0L)
				return

			val scope = uiScope.get() ?: return
			cell.isEnabled = false
			scope.launch {
				// The dialog is still opened for this click; only later clicks within 500 ms are
				// ignored.
				delay(500L) // re-enable the cell after a short delay to ignore repeated clicks
				cell.isEnabled = true
			}

			(cell.context as? Activity)?.let { activity: Activity ->
				activity.startActivity(Intent(activity, BundleInfoViewDialog::class.java)
						.putExtra("bookItem", bookItem)
						.putExtra("flags", 1))
			}
		}
	}

	val uiScopeRef = WeakReference<CoroutineScope>(uiScope)
	var columnCount: Int = 0
	var textFilter: String? = null
	var categoryPath: String
	var items: MutableList<BookItem> = mutableListOf()
	var sortOrder: Int
	var sortTagFirst: Boolean
	var contentChangeListener: (count: Int) -> Unit = {}

	override fun getItemCount(): Int = items.size

	override fun getItemId(position: Int): Long = items[position].rowId

	override fun getItemViewType(position: Int): Int {
		return if (HashtagParser.hasHashtag(items[position].title)) 1 else 0
	}

	override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
		val holder = viewHolder as ViewHolder

		val bookItem = items[position]
		val userName = profile.user ?: ""
		val oldBookItem = holder.bookItem
		// Views are rebuilt only if the holder shows another row, the row's status changed or a
		// download was in progress; otherwise the bound views are kept, which also avoids
		// reloading the cover.
		var assignHolderValue = holder.isDownloading || oldBookItem.rowId != bookItem.rowId || oldBookItem.status != bookItem.status

		if (assignHolderValue) {
			holder.bookItem = bookItem
			val (title, hashtag) = HashtagParser.splitHashtag(bookItem.title)

			holder.titleView.text = title
			loadCoverImage(bookItem, holder.coverView)

			// A ViewStub can only be inflated once, so the inflated view is kept in hashtagView
			// and reused on later binds.
			if (hashtag != null) {
				(holder.hashtagView ?: (holder.hashtagStub.inflate() as TextView).also { holder.hashtagView = it })
					.text = hashtag
				holder.hashtagView!!.visibility = View.VISIBLE
			} else {
				holder.hashtagView?.visibility = View.GONE
			}

			if (holder.bookItem.author?.isNotEmpty() == true) {
				holder.authorView.text = holder.bookItem.author
				holder.authorView.visibility = View.VISIBLE
			} else {
				holder.authorView.visibility = View.GONE
			}

			if (holder.bookItem.published != null) {
				holder.dateView.text = DateFormat.getDateTimeInstance().format(holder.bookItem.published!!)
				holder.dateView.visibility = View.VISIBLE
			} else {
				holder.dateView.visibility = View.GONE
			}

			holder.coverView.setEmblemResource(if (holder.bookItem.docType == 1) R.drawable.emblem_template else 0)

			if (holder.bookItem.installed == null) { // Not installed locally
				// Check for on-going download
				val downloadState = LibraryService.downloadStates[holder.bookItem.bundleId]
				val progress = downloadState?.progress

				if (progress == null) { // Not downloaded, yet → Display download button
					holder.isDownloading = false
					holder.downloadButton.visibility = View.VISIBLE
					holder.downloadProgress.visibility = View.GONE
					holder.openButton.visibility = View.GONE
					holder.downloadButton.setOnClickListener { holder.updateDownloadState() }
				} else { // Currently being downloaded → Show progress bar
					holder.isDownloading = true
					holder.downloadButton.visibility = View.GONE
					holder.downloadProgress.visibility = View.VISIBLE
					holder.openButton.visibility = View.GONE
					// A negative progress means the size is not known yet.
					if (progress < 0)
						holder.downloadProgress.isIndeterminate = true
					else {
						holder.downloadProgress.isIndeterminate = false
						holder.downloadProgress.progress = progress
					}

					// Keeps the progress bar of this holder updated for a download started
					// elsewhere.
					LibraryService.addProgressListener(holder.bookItem.bundleId, holder::onDownloadProgress)
				}
			} else { // already installed
				holder.isDownloading = false
				holder.downloadButton.visibility = View.GONE
				holder.downloadProgress.visibility = View.GONE
				holder.openButton.visibility = View.VISIBLE
				holder.openButton.isEnabled = true
				holder.openButton.setOnClickListener { holder.startDownload(userName, it) }
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return ViewHolder(inflater.inflate(R.layout.depot_view_cell, parent, false), uiScopeRef)
	}

	init {
		// Ids come from rowId, so each row id must appear at most once in items.
		setHasStableIds(true)

		val preferences = AppPrefs.get(Cotg.app)

		// Settings are stored per user; the store defaults to the root category and sort order 1.
		categoryPath = getUserString(preferences, profile.user, "CategoryPath.store", "")!!
		sortOrder = getUserInt(preferences, profile.user, "SortOrder2.store", 1)
		sortTagFirst = getUserBoolean(preferences, profile.user, "SortTag.store")

		updateColumnCount(point)
	}

	fun updateColumnCount(point: Point) {
		val context = Cotg.app
		val colWidth = context.resources.getDimensionPixelSize(R.dimen.store_column_min_width)
		// At least one column, even when the width is below the minimum column width; e.g. 1080 px
		// with a 300 px minimum gives 3 columns.
		val count = max(1, point.x / colWidth)

		// Leaves spanCount untouched when the count is the same.
		if (count == columnCount)
			return

		columnCount = count
		layoutManager.spanCount = columnCount
	}

	private var reloadJob: Job? = null

	fun reloadContents() {
		// Without a user nothing is loaded and the current items stay.
		val userName = profile.user ?: return
		val filter = textFilter
		val categoryFilter = categoryPath // capture current parameters before launching
		val orderingType = sortOrder
		val orderByTag = sortTagFirst

		reloadJob?.cancel()
		reloadJob = uiScopeRef.get()?.launch {
			val bookList = withContext(context = Dispatchers.IO) {
				// A text search ignores the category path and sort order; only the tag-first
				// option is passed on.
				val found = if (filter.isNullOrBlank()) {
					val  filterClauses = mutableListOf<String>()
					val filterParams = mutableListOf<String>()

					when {
						categoryFilter.isNotEmpty() -> {  // Follow categories path
							filterClauses.add("Categories LIKE ?")
							// E.g. path "Forms" becomes the pattern "%;Forms%".
							filterParams.add("%;" + categoryFilter + "%") // categories are prefixed with a ';'
						}
					// else → View page of root categories: no extra filter
					}

					ContentHelper.getItems(
							ContentHelper.buildSourceQuery(userName, false, true),
							filterClauses.joinToString(separator = " AND "), filterParams.toTypedArray<String>(),
							orderingType, orderByTag,
							true
					).toMutableList()
				} else {
					ContentHelper.getBookItemList(userName, false, -1, filter, orderByTag, ContentHelper.allSearchColumns).toMutableList()
				}

				found.filter {
					it.synced != null // only display synchronized items
				}.toMutableList()
			}

			// The list is replaced as a whole, hence the full data-set notification.
			items = bookList

			notifyDataSetChanged()

			contentChangeListener.invoke(items.size)
		}
	}

	fun changeCategoryPath(value: String) {
		categoryPath = value

		AppPrefs.get(Cotg.app).edit()
				.putUserString(profile.user, "CategoryPath.store", categoryPath)
				.apply()

		reloadContents()
	}

	/**
	 * Replaces the item having the same row id.
	 *
	 * @return `true` if the view was refreshed
	 */
	fun updateItem(item: BookItem): Boolean {
		val idx = items.indexOfFirst { item.rowId == it.rowId }

		if (idx >= 0) {
			items[idx] = item
			// A null payload requests a full bind, but onBindViewHolder still skips it unless the
			// row id or status differs or a download is in progress.
			notifyItemRangeChanged(idx, 1, null)
			return true
		}

		return false
	}

	/**
	 * Load document cover in image view.
	 *
	 * If a cover URL is provided, the cover is loaded asynchronously while
	 * an icon for the appropriate format is immediately assigned. The icon may
	 * be used as fallback if the asynchronous lookup fails to get a result.
	 * Finally, when scrolling through the documents list, an new request may
	 * be submitted while the previous request for the same view is still
	 * pending. To avoid this kind of race condition, the previous job is
	 * canceled (if not yet finished) before adding a new request to the
	 * queue and the last one eventually completes upon final assignment of
	 * the returned bitmap.
	 */
	private fun loadCoverImage(item: BookItem, imageView: ImageView) {
		val bundleId = item.bundleId
		val coverUrl = item.coverUrl
		val format = item.format

		if (coverUrl.isNullOrEmpty()) {
			(imageView.tag as? Job)?.cancel()
			imageView.tag = null
			imageView.alpha = 1f
			imageView.setImageResource(if (format == 1) R.drawable.pdf_document_small else R.drawable.html_form_small)
			return
		}

		var bitmap: Bitmap?
		imageView.setImageBitmap(null)
		// Hidden until the final assignment below fades the cover or fallback icon back in.
		imageView.alpha = 0f
		val lastJob = imageView.tag as? Job
		lastJob?.cancel()

		// The job is stored in the view's tag so a later bind of the same view can cancel it, and
		// so this job can tell at the end whether it is still the latest one.
		val updateJob = uiScopeRef.get()?.launch {
			var thisJob = coroutineContext[Job]

			var width: Int
			var height: Int
			// Polls every 100 ms until the view has been laid out; the loop ends only on a
			// non-zero size or when the job is cancelled.
			do {
				// Let's wait here until a first layout pass has run,
				// so we can get a non-zero width and height.
				width = imageView.width
				height = imageView.height
				if (width > 0 && height > 0) {
					break
				} else {
					delay(100)
				}
			} while (true)

			try {
				bitmap = CoverImage.getImage(width, height, profile, bundleId, coverUrl)
			} catch (e: CancellationException) {
				throw e
			} catch (t: Throwable) {
				Log.w(TAG, t.message ?: t.javaClass.name)
				bitmap = null
			}

			// If the job associated with the view is not ourselves, there may be several
			// concurrent requests for the same view, only the latest request may assign a
			// valid value to the view. Otherwise, that is, if we are the latest job, clear
			// the job held in the view's tag and perform our final assignment.
			if (imageView.tag == thisJob) {
				imageView.tag = null
				if (bitmap != null)
					imageView.setImageBitmap(bitmap)
				else
					imageView.setImageResource(if (format == 1) R.drawable.pdf_document_small else R.drawable.html_form_small)
				imageView.animate().alpha(1f)
			}
		}

		imageView.tag = updateJob
	}
}
