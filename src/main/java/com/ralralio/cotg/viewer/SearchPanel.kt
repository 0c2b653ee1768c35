/*
 * Shows book search results in a popover list and drives the search action mode and its query
 * field. startSearchMode must run first: it stores the popover, anchor, search task and listener,
 * builds the SearchView and progress bar, restores any savedState and starts the action mode with
 * this object as callback. Typing and submitting go through runSearch to the search task, and
 * SearchProgressListener is given the same views and listener. Picking a result from the list or
 * with next and previous calls the navigator with the result's link. onDestroyActionMode stops the
 * task, restores the popover's focus settings and drops every reference, so a fresh
 * startSearchMode is needed afterwards.
 */
package com.ralralio.cotg.viewer

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView

import app.util.AppPrefs
import app.util.PopoverWindow
import app.util.setAlphaAnimated
import app.util.showSearchKeyboard

import search.SearchResult
import search.HighlightProvider
import search.ResumableSearchTask
import search.SearchTask

import com.ralralio.cotg.MainActivity
import com.ralralio.cotg.viewer.navigation.BookNavigator
import com.ralralio.pdfview.PageView

import com.objectiflune.captureonthego.R

import androidx.core.content.res.ResourcesCompat
import app.viewer.listeners.SearchClickListener
import app.viewer.listeners.SearchFocusListener

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

class SearchPanel(internal val navigator: BookNavigator) : BaseAdapter(),
        ActionMode.Callback, AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener, HighlightProvider,
        SearchOptionsFragment.OnSearchOptionListener {

    /**
     * The listener is told of cleared results through onResultsChanged(0, emptyList()) and of the
     * end of search mode through onSearchEnded.
     */
    interface SearchCallback
    {
        fun onResultsChanged(currentIndex: Int, hits: List<SearchResult>)
        fun onSearchEnded()
    }

    private var anchorView: ViewGroup? = null
    internal var searchTask: SearchTask? = null
    /**
     * Option bits from SearchOptionsFragment, stored under "SearchOptions" in AppPrefs and passed
     * to each search.
     */
    private var searchFlags = 0
    internal var popover: PopupWindow? = null
    @JvmField internal var panelView: View? = null
    private var progressBar: ProgressBar? = null
    @JvmField internal var lastUpdateTime = 0L
    /**
     * Fraction from 0 to 1; startSearchMode resumes a saved search only when the saved value is 0
     * or more.
     */
    internal var searchProgress = 0f
    /**
     * Read once by startSearchMode and then cleared.
     */
    internal var savedState: Bundle? = null
    /**
     * The popover's own focusable and input mode settings, put back in onDestroyActionMode.
     */
    private var wasFocusable = false
    private var previousInputMode = 0
    /**
     * Survives between sessions and seeds the next SearchView.
     */
    private var lastQuery: CharSequence = ""
    internal var actionMode: ActionMode? = null
    /**
     * Value of computeMenuState at the last menu preparation, used to skip needless invalidation.
     */
    internal var lastMenuState = 0
    @JvmField internal var searchView: SearchView? = null
    private var resultListener: SearchCallback? = null
    private val inflater = LayoutInflater.from(navigator.viewer)
    @JvmField internal val results = ArrayList<SearchResult>()
    /**
     * -1 means no result is selected.
     */
    @JvmField internal var selectedIndex = -1

    /**
     * Returns null for the blank padding rows that getCount adds.
     */
    override fun getItem(position: Int) = if (position < results.size) results[position] else null

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Builds a result row, reusing the ViewHolder kept in the cell's tag; rows past the results
     * are shown blank.
     */
    override fun getView(position: Int, recycledCell: View?,
                         collectionView: ViewGroup): View
    {
        val cell: View
        val holder: ViewHolder
        if (recycledCell == null) {
            cell = inflater.inflate(R.layout.search_result_cell, collectionView,
                    false)
            val titleLabel = cell.findViewById<TextView>(R.id.label_title)
            val pageLabel = cell.findViewById<TextView>(R.id.label_page)
            holder = ViewHolder(titleLabel, pageLabel)
            cell.tag = holder
        }
        else {
            cell = recycledCell
            holder = cell.tag as ViewHolder
        }
        if (position < results.size) {
            val item = results[position]
            holder.titleLabel.text = item.label
            val document = navigator.document
            val link = item.link
            val index = document.getPageIndex(link)
            // A link that maps to no page index gets an empty page label.
            val pageLabel = if (index >= 0) document.getPageLabel(index) else null
            if (pageLabel != null)
                holder.pageLabel.text = cell.resources.getString(R.string.page,
                    pageLabel)
            else
                holder.pageLabel.text = null
            // Each filled row gets a click listener built with its own position.
            cell.setOnClickListener(SearchClickListener(this, position))
        }
        else {
            // Padding rows get no click handler so a tap on them does nothing.
            cell.setOnClickListener(null)
            holder.titleLabel.text = null
            holder.pageLabel.text = null
        }
        // Restores the highlight on recycled cells, which may have held a different row.
        cell.isSelected = position == selectedIndex
        return cell
    }

    override fun onItemClick(listView: AdapterView<*>, cell: View,
                             position: Int, id: Long) {
        val link = results[position].link
        navigator.openHyperlink(link)
        navigator.goToHyperlink(link)
    }

    /**
     * Bit 1 means previous is possible and bit 2 means next is possible; with 5 results, index 0
     * gives 2, index 4 gives 1 and index 2 gives 3.
     */
    fun computeMenuState() = (if (selectedIndex > 0) 1 else 0) +
            (if (selectedIndex < results.size - 1) 2 else 0)

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
            when (item.itemId) {
                R.id.mitem_next -> {
                    if (selectedIndex < results.size - 1)
                        selectResult(selectedIndex + 1)
                    true
                }
                R.id.mitem_previous -> {
                    if (selectedIndex > 0)
                        selectResult(selectedIndex - 1)
                    true
                }
                // Opens the options screen only when none with that tag is shown, and reports the
                // item as not handled.
                R.id.mitem_options -> {
                    navigator.viewer.showFragmentIfAbsent("searchOptions") {
                        val args = Bundle()
                        args.putInt("flags", searchFlags)
                        SearchOptionsFragment().also { it.arguments = args }
                    }
                    false
                }
                else -> false
            }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.book_viewer_action_search, menu)
        return true
    }

    /**
     * The arrows follow selectedIndex; with no selection next stays enabled, so it selects the
     * first result.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(R.id.mitem_previous).isEnabled = selectedIndex > 0
        menu.findItem(R.id.mitem_next).isEnabled =
                selectedIndex < results.size - 1
        lastMenuState = computeMenuState()
        return true
    }

    /**
     * Out-of-range indices are ignored, so next and previous cannot step past either end.
     */
    fun selectResult(index: Int) {
        if (index < 0 || index >= results.size)
            return
        val listView = panelView?.findViewById<ListView>(R.id.list_result)
        if (listView != null) {
            if (selectedIndex >= 0 && selectedIndex < results.size) {
                // List children are indexed from the first visible row, so an off-screen row gives
                // null and is skipped.
                val cell = listView.getChildAt(selectedIndex - listView.firstVisiblePosition)
                cell?.isSelected = false
            }
            selectedIndex = index
            val cell = listView.getChildAt(index - listView.firstVisiblePosition)
            cell?.isSelected = true
        }
        else
            selectedIndex = index
        val link = results[selectedIndex].link
        navigator.openHyperlink(link)
        navigator.goToHyperlink(link)
        // The menu is rebuilt only when the enabled state of an arrow changes.
        if (computeMenuState() != lastMenuState)
            actionMode?.invalidate()
    }

    /**
     * Any running search is stopped first; a typed query under three characters clears the results
     * instead of searching.
     */
    fun runSearch(query: String, explicitly: Boolean) {
        searchTask?.stop()
        searchProgress = 0f
        if (!explicitly && query.length < 3) {
            progressBar?.setAlphaAnimated(0f)
            panelView?.findViewById<View>(R.id.label_status)
                    ?.visibility = View.INVISIBLE
            results.clear()
            resultListener?.onResultsChanged(0, emptyList())
            notifyDataSetChanged()
        }
        else
            searchTask?.search(query, searchFlags)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        runSearch(newText, false)
        return true
    }

    /**
     * Hides the keyboard before searching so the result list is visible.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        val searchView = this.searchView
        if (searchView != null) {
            searchView.clearFocus()
            val context = navigator.viewer
            val imm = context.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchView.windowToken, 0)
        }
        runSearch(query, true)
        return true
    }

    /**
     * Options are ignored when no search is active; otherwise they are saved and the current query
     * is searched again.
     */
    override fun onOptionChanged(flags: Int) {
        val searchView = this.searchView ?: return
        searchFlags = flags
        val context = navigator.viewer
        val preferences = AppPrefs.get(context)
        AppPrefs.putInt(preferences, "SearchOptions", searchFlags)
        runSearch(searchView.query.toString(), false)
    }

    /**
     * The listener is kept in a local so it can still be told after resultListener is cleared.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        val listener = resultListener
        navigator.viewer.popFragmentByTag("searchOptions")
        searchTask?.stop()
        actionMode?.finish()
        // Hides the popover and gives back the focus and input settings that startSearchMode
        // changed.
        popover?.run {
            dismiss()
            isFocusable = wasFocusable
            inputMethodMode = previousInputMode
        }
        lastQuery = searchView?.query ?: ""
        searchView = null
        progressBar = null
        actionMode = null
        searchTask = null
        popover = null
        panelView = null
        resultListener = null
        listener?.onSearchEnded()
        anchorView = null
    }

    /**
     * Only results that the search task matches to the given page are highlighted; without a task
     * there are none.
     */
    override fun getResultsForPage(page: PageView): List<SearchResult> =
            searchTask?.resultsFor(results, page) ?: emptyList()

    /**
     * Does nothing until startSearchMode has stored an anchor view.
     */
    fun showPopover() {
        val view = anchorView
        if (view != null) {
            val activity: MainActivity = navigator.viewer
            // The y offset places the popover's top one toolbar height below the anchor's top,
            // e.g. anchor 200 and toolbar 56 give -144.
            popover?.showAsDropDown(view, 0, -view.height +
                    (activity.toolbar?.height ?: 0))
        }
    }

    override fun onDismissed() {
        navigator.viewer.popFragmentByTag("searchOptions")
    }

    /**
     * Returns true when results are already present, for example after restoring savedState.
     */
    fun startSearchMode(popover: PopoverWindow, anchorView: ViewGroup,
                        searchTask: ResumableSearchTask,
                        listener: SearchCallback): Boolean {
        val context = navigator.viewer
        resultListener = listener
        this.searchTask = searchTask
        searchFlags = AppPrefs.get(context).getInt("SearchOptions", 0)
        wasFocusable = popover.isFocusable
        val savedInputMode = popover.inputMethodMode
        previousInputMode = savedInputMode
        // A non-focusable popover leaves focus in the search field; INPUT_METHOD_NEEDED asks that
        // it work alongside the soft keyboard.
        popover.isFocusable = false
        popover.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        this.popover = popover
        this.anchorView = anchorView
        val searchView = SearchView(context)
        searchView.isIconified = false
        searchView.inputType = InputType.TYPE_CLASS_TEXT
        searchView.queryHint = context.getString(R.string.search_hint)
        searchView.setQuery(lastQuery, false)
        searchView.setOnQueryTextListener(this)
        // The focus listener is given the popover along with this panel.
        searchView.setOnQueryTextFocusChangeListener(SearchFocusListener(this, popover))
        this.searchView = searchView
        val progressBar =
            inflater.inflate(R.layout.thin_progressbar, anchorView, false)
                as ProgressBar
        // Progress runs from 0 to 1000, so a fraction of 0.4567 shows as 457.
        progressBar.max = 1000
        val resources = context.resources
        val color = ResourcesCompat.getColor(resources, R.color.accent, null)
        // BlendModeColorFilter exists from Android Q on; older versions use the PorterDuff form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.progressDrawable.colorFilter = BlendModeColorFilter(color,
                BlendMode.SRC_ATOP)
        }
        else {
            progressBar.progressDrawable.setColorFilter(color,
                PorterDuff.Mode.SRC_ATOP)
        }
        // Starts hidden; it fades in when a search reports progress.
        progressBar.setAlphaAnimated(0f, 0)
        this.progressBar = progressBar
        val panelView = inflater.inflate(R.layout.search_panel, anchorView, false)
        val listView = panelView.findViewById<ListView>(R.id.list_result)
        listView.adapter = this
        this.panelView = panelView
        popover.contentView = panelView
        // Progress and results from the task are handled by SearchProgressListener, which gets the
        // same views and listener.
        searchTask.callback = SearchProgressListener(progressBar, panelView, this,
                listener, searchView, popover)
        val savedState = this.savedState
        if (savedState != null) {
            // Restore the saved search state.
            searchView.setQuery(savedState.getString("search_subject"), false)
            selectedIndex = savedState.getInt("search_selected")
            results.clear()
            val savedResults = savedState.getParcelableArrayList<SearchResult>(
                "search_results")
            if (savedResults != null)
                results.addAll(savedResults)
            searchProgress = savedState.getFloat("search_progress")
            if (searchProgress >= 0f) {
                val query = searchView.query.toString()
                if (query.isNotEmpty()) {
                    val statusLabel = panelView.findViewById<View>(R.id.label_status)
                    statusLabel?.visibility = View.INVISIBLE
                    progressBar.progress = (1000 * searchProgress).roundToInt()
                    progressBar.setAlphaAnimated(1f)
                    val flags = searchFlags
                    // Resumes the saved search from its recorded progress with the current flags.
                    searchTask.restore(searchProgress, flags, query)
                }
            }
        }
        if (savedState == null || savedState.getBoolean("search_popover")) {
            // After a short delay, show the keyboard and, if there are
            // results, the popover.
            context.launch {
                // The delay runs on the activity's coroutine scope; the popover opens only if
                // there are results and it is not already showing.
                delay(400L)
                searchView.showSearchKeyboard()
                if (results.isNotEmpty() && !popover.isShowing)
                    showPopover()
            }
        }
        // Cleared so a later session starts without the old state.
        this.savedState = null
        // When no action mode starts, actionMode stays null; otherwise the progress bar is placed
        // above the search field in its custom view.
        actionMode = context.startSupportActionMode(this)?.apply {
            val wrapper = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(progressBar)
                addView(searchView, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            customView = wrapper
        }
        return results.isNotEmpty()
    }

    /**
     * At least four rows are always listed, so the popover keeps its size while results are few.
     */
    override fun getCount() = Math.max(4, results.size)

    class ViewHolder(val titleLabel: TextView, val pageLabel: TextView)
}
