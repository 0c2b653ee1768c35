/*
 * Base activity for a library screen that shows BookItem rows in a RecyclerView, using an adapter
 * that each subclass builds in createAdapter from the window size in pixels. Item clicks, long
 * presses, info buttons, the search view, the sort fragment, swipe-to-refresh and the
 * "BookInstalled.Library" broadcast each change adapter state and then call refreshContents or
 * notifyDataSetChanged. The searchJob and resumeJob coroutines hold delayed refreshes, so a newer
 * request or onPause can cancel them. The lateinit listView and contentAdapter are assigned in
 * onCreate only after the session check passes.
 */
package com.ralralio.cotg.library

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.annotation.CallSuper
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.MainActivity
import com.ralralio.cotg.repository.BookItem
import com.ralralio.widget.RalralioSwipeRefreshLayout
import com.objectiflune.captureonthego.R
import app.common.themeColor
import app.common.CoroutineHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ui2.SortOptionsFragment
import app.util.BottomDividerItemDecoration
import app.util.SortFragment
import app.util.putUserBoolean
import app.util.putUserInt
import app.util.AppPrefs

abstract class LibraryBaseActivity : MainActivity(), SortFragment.SortDelegate,
	LibraryItemInfoFragment.Delegate, BookListAdapter.ItemListener {

	lateinit var listView: RecyclerView
	lateinit var contentAdapter: LibraryAdapter
	/**
	 * Holds the pending debounced query from onQueryTextChange, which the next keystroke or a
	 * submit cancels so that only the latest text is applied.
	 */
	private var searchJob: Job? = null
	/**
	 * Holds the delayed refresh started in onResume; onPause cancels it so the refresh does not
	 * run after the screen leaves the foreground.
	 */
	private var resumeJob: Job? = null

	override val context: Context get() = this

	override val scope: CoroutineScope get() = this

	override fun handleMessage(intent: Intent) {
		super.handleMessage(intent)
		when (intent.action) {
			"BookInstalled.Library" -> {
				// Deletes rows only when the adapter has a pendingRemoval; a single "bookItem"
				// extra takes precedence over the "bookItems" list, and each rowId is narrowed
				// with toInt. The refresh below runs in every case.
				contentAdapter.pendingRemoval?.let { dbct ->
					val bookItem = intent.getParcelableExtra<BookItem>("bookItem")
					if (bookItem != null) {
						dbct.delete(bookItem.rowId.toInt())
					} else {
						intent.getParcelableArrayListExtra<BookItem>("bookItems")?.let { bookItems ->
							for (bi in bookItems)
								dbct.delete(bi.rowId.toInt())
						}
					}
				}
				contentAdapter.refreshContents()
			}
		}
	}

	override fun registerActions(filter: IntentFilter) {
		super.registerActions(filter)
		filter.addAction("BookInstalled.Library")
	}

	override fun onItemClick(item: BookItem) {
		scope.launch {
			Cotg.getInstance().openBook(item, this@LibraryBaseActivity, settings.user.orEmpty())
		}
	}

	override fun onItemLongPress(item: BookItem) {
		scope.launch {
			// The check runs inside the coroutine, so a long press while selection mode is already
			// active does not start a second action mode.
			if (contentAdapter.actionMode == null) {
				contentAdapter.actionMode = startSupportActionMode(
					SelectionModeCallback(contentAdapter, item)
				)
			}
		}
	}

	override fun onInfoClick(infoButton: View, item: BookItem) {
		val IDX_Y = 1
		val posn = IntArray(2)
		infoButton.getLocationOnScreen(posn)
		val display = windowManager.defaultDisplay
		val size = Point()
		display.getSize(size)
		// The button's screen Y is compared with quarters of the display height. With a height of
		// 2000, y 400 gives TOP, y 1600 gives BOTTOM and y 1000 gives CENTER_VERTICAL. The value
		// is passed as "valign" to the info fragment.
		val valign = when {
			posn[IDX_Y] < size.y / 4 -> Gravity.TOP
			posn[IDX_Y] > size.y * 3f / 4 -> Gravity.BOTTOM
			else -> Gravity.CENTER_VERTICAL
		}

		// The "bookInfo" tag is the same tag that onRefresh pops, so a refresh closes this
		// fragment.
		showFragmentIfAbsent("bookInfo") {
			LibraryItemInfoFragment().apply {
				arguments = Bundle().apply {
					putParcelable("bookItem", item)
					putInt("valign", valign)
				}
			}
		}
	}

	protected abstract fun createAdapter(size: Point): LibraryAdapter

	@CallSuper
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Returning here skips the layout, so listView and contentAdapter stay uninitialized and
		// no other member may touch them.
		if (!requireValidSession(false)) return

		setContentView(R.layout.library_activity)

		listView = findViewById(R.id.list_view)

		val display: Display = windowManager.defaultDisplay
		val size = Point()
		display.getSize(size)

		contentAdapter = createAdapter(size)

		setupToolbarAndDrawer()

		val swipeLayout = findViewById<RalralioSwipeRefreshLayout>(R.id.swipe_refresh)
		swipeLayout.setColorSchemeResources(
			R.color.refresh_progress1, R.color.refresh_progress2, R.color.refresh_progress3,
			R.color.refresh_progress4)
		swipeLayout.setProgressBackgroundColorSchemeColor(this.themeColor(R.attr.colorBackgroundFloating, 0))
		swipeLayout.setOnRefreshListener(LibrarySwipeRefreshListener(this, swipeLayout))

		listView.adapter = contentAdapter
		CoroutineHelpers.dividerDrawable(this)?.let { divider -> listView.addItemDecoration(BottomDividerItemDecoration(divider)) }
		listView.layoutManager = LinearLayoutManager(this)
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		return true
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.library_fragment, menu)
		menu.findItem(R.id.mitem_search)?.let { search ->
			val searchView = (search.actionView as? SearchView ?: return@let).apply {
				findViewById<ImageView>(R.id.search_button)?.setImageResource(R.drawable.ic_search_24dp)
				queryHint = getString(R.string.search_hint)
			}
			// Restores an active filter when the menu is rebuilt, for example after
			// setActionsVisible calls invalidateOptionsMenu.
			if (!contentAdapter.textFilter.isNullOrBlank()) {
				searchView.isIconified = false
				searchView.setQuery(contentAdapter.textFilter, false)
				setActionsVisible(menu, true)
				updateSearchSubtitle()
			}
			searchView.setOnSearchClickListener {
				setActionsVisible(menu, true)
			}
			searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
				override fun onQueryTextSubmit(s: String): Boolean {
					searchJob?.cancel()
					searchJob = null
					// Refreshes only when the text actually differs, which avoids a reload when a
					// submit repeats what the debounce already applied.
					if (contentAdapter.textFilter != s) {
						contentAdapter.textFilter = s
						contentAdapter.refreshContents()
					}
					searchView.clearFocus()
					updateSearchSubtitle()
					return true
				}

				// Debounces typing by 700 ms. Returning false leaves the default SearchView
				// behavior in place.
				override fun onQueryTextChange(s: String): Boolean {
					searchJob?.cancel()
					searchJob = scope.launch {
						delay(700)
						if (contentAdapter.textFilter != s) {
							contentAdapter.textFilter = s
							contentAdapter.refreshContents()
						}
						updateSearchSubtitle()
					}
					return false
				}
			})
			// Clears the filter to null rather than an empty string. Returning false lets the
			// SearchView collapse normally.
			searchView.setOnCloseListener {
				setActionsVisible(menu, false)
				contentAdapter.textFilter = null
				contentAdapter.refreshContents()
				updateSearchSubtitle()
				false
			}
			searchView.findViewById<View>(R.id.search_close_btn)?.setOnClickListener {
				searchView.clearFocus()
			}
		}
		return true
	}

	/**
	 * Hiding sets the items directly. Showing them again depends on invalidateOptionsMenu
	 * rebuilding the menu, which runs onCreateOptionsMenu again.
	 */
	fun setActionsVisible(menu: Menu, visible: Boolean) {
		if (visible) {
			menu.findItem(R.id.mitem_filter).isVisible = false
			menu.findItem(R.id.mitem_sort).isVisible = false
			menu.findItem(R.id.mitem_refresh).isVisible = false
		} else {
			invalidateOptionsMenu()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.mitem_refresh -> scope.launch { handleUserRequestCheckDownloads() }

			R.id.mitem_select -> contentAdapter.apply {
				if (actionMode == null)
					actionMode = startSupportActionMode(SelectionModeCallback(contentAdapter, null))
			}

			R.id.mitem_sort -> showFragmentIfAbsent("sort") {
				val sortOrder = contentAdapter.sortOrder
				val sortTag = contentAdapter.sortTagFirst
				val settings = contentAdapter.settings
				SortOptionsFragment(settings.isStatusFilterAvailable).apply {
					saveSortOrder(sortOrder, sortTag)
				}
			}

			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	override fun onSortChanged(sortOrder: Int, sortTag: Boolean) {
		// A negative sortOrder means the fragment was dismissed without a choice, so it is only
		// removed.
		if (sortOrder < 0) {
			popFragmentByTag("sort")
		} else {
			// Only a real change is saved per user, under adapter-specific keys, and then
			// reloaded, so reopening the screen keeps the chosen order.
			if (contentAdapter.sortOrder != sortOrder || sortTag != contentAdapter.sortTagFirst) {
				contentAdapter.sortOrder = sortOrder
				contentAdapter.sortTagFirst = sortTag
				val app = Cotg.getInstance()
				val prefs = AppPrefs.get(app).edit()
				val uid = contentAdapter.profile.user
				prefs.putUserInt(uid, contentAdapter.preferenceKey("SortOrder.library"), sortOrder)
					.putUserBoolean(uid, contentAdapter.preferenceKey("SortTag.library"), sortTag)
					.apply()
				contentAdapter.refreshContents()
			}
		}
	}

	override fun onPause() {
		super.onPause()
		resumeJob?.cancel()
	}

	override fun onResume() {
		super.onResume()
		// The 300 ms delay postpones the refresh after resume; if onPause runs first, the refresh
		// is cancelled.
		resumeJob = scope.launch {
			delay(300)
			contentAdapter.refreshContents()
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val display: Display = windowManager.defaultDisplay
		val size = Point()
		display.getSize(size)
		val oldStyle = contentAdapter.cellStyle
		// Style 1 is chosen when the window width reaches lib_large_cell_size in pixels. For
		// example, a width of 1200 with a dimension of 900 gives 1, and a width of 800 gives 0.
		// Rows are redrawn only when the style changes.
		val cellStyle = if (size.x >= Cotg.getInstance().resources.getDimensionPixelSize(R.dimen.lib_large_cell_size)) {
			1
		} else 0
		contentAdapter.cellStyle = cellStyle
		if (cellStyle != oldStyle) {
			contentAdapter.notifyDataSetChanged()
		}
	}

	fun updateSearchSubtitle() {
		toolbar?.run {
			val textFilter = contentAdapter.textFilter
			// Shows the active search term as the toolbar subtitle, or removes the subtitle when
			// the filter is null or blank.
			subtitle = if (textFilter.isNullOrBlank()) null else getString(R.string.search_for, textFilter)
		}
	}

	override fun createDrawerToggle(drawer: DrawerLayout, toolbar: Toolbar?) =
		object : ActionBarDrawerToggle(this@LibraryBaseActivity, drawer, toolbar, 0, 0) {
			override fun onDrawerOpened(drawerView: View) {
				// When the drawer is about to open, search will be covered by the drawer.
				// Remove focus from the search view first.
				var focused = currentFocus
				// Walks up from the focused view through its parents until it reaches a SearchView
				// or runs out of View parents; focus is cleared only if a SearchView is found.
				while (focused != null && focused !is SearchView)
					focused = focused.parent as? View
				focused?.clearFocus()
			}
		}

	override fun onRefresh() {
		popFragmentByTag("bookInfo")
	}

	companion object {
		const val NO_FLAGS = 0
	}
}
