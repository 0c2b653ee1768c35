/*
 * Shows the store catalog in a RecyclerView backed by DepotAdapter, filtered by category path,
 * search text and sort order, and keeps it in step with a remote repository sync. A sync starts
 * from pull-to-refresh, the refresh menu item, a timed loop launched in onStart and cancelled in
 * onStop, or a network reconnection; the `refreshing` flag stops a second sync from starting while
 * one is in flight, and the sync callback clears it. Categories are fetched on the IO dispatcher
 * into `categories`, which feeds the toolbar subtitle, the category picker fragment and the check
 * of the current path. Broadcast actions added in registerActions arrive in handleMessage, which
 * either patches single adapter items or asks for a full reload.
 */
package com.ralralio.cotg.store

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.SystemClock
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.MainActivity
import com.ralralio.cotg.remote.ApolloCallFault
import com.ralralio.cotg.remote.LoginManager
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.widget.RalralioSwipeRefreshLayout
import com.objectiflune.captureonthego.R
import app.util.DividerItemDecoration
import app.util.SortFragment
import app.util.putUserBoolean
import app.util.putUserInt
import app.cache.SortOptions
import app.model.Bookmark
import app.common.CoroutineHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import app.common.themeColor
import app.util.AppPrefs

/**
 * Acts as the delegate for the category picker, the sort picker and the pull-to-refresh gesture,
 * so those components report back through the overrides below.
 */
@Suppress("TooManyFunctions", "LargeClass")
class DepotActivity : MainActivity(),
    CategoryViewFragment.Delegate, SortFragment.SortDelegate, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var gridView: RecyclerView
    private lateinit var depotAdapter: DepotAdapter
    private lateinit var swipeRefresh: RalralioSwipeRefreshLayout
    /**
     * Keyed by integer category id, because formatPath looks up each path segment with toInt(). It
     * stays null until reloadCategories finishes, and while it is null the subtitle is omitted and
     * the category menu item does nothing.
     */
    private var categories: SparseArray<Bookmark>? = null
    /**
     * Set by refreshContent and cleared only by onSyncComplete or onSyncError, so a sync that
     * never calls back blocks every later refresh.
     */
    private var refreshing = false
    /**
     * Holds the elapsedRealtime of the last successful sync, and 0 means none has completed yet.
     * onNetworkStatusChanged compares against it.
     */
    private var lastRefreshTime: Long = 0L
    /**
     * Holds the pending debounced search update. Each keystroke, submit or close-button tap
     * cancels it.
     */
    private var queryJob: Job? = null
    private var autoRefreshJob: Job? = null
    /**
     * Holds the count handed to contentChangeListener. The subtitle shows it in parentheses when
     * it is zero or more.
     */
    private var selectedCategoryIndex: Int = -1

    override fun createDrawerToggle(
        drawerLayout: DrawerLayout,
        toolbar: Toolbar?,
    ): ActionBarDrawerToggle {
        // Passes 0 for both accessibility description resources. The only added behaviour is on
        // drawer open.
        return object : ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {
            override fun onDrawerOpened(drawerView: View) {
                // Dismiss search keyboard (if open).
                @Suppress("NestedBlockDepth")
                currentFocus?.let {
                    // Walks from the focused view up through its parents and stops at the first
                    // parent that is not a View. Clearing focus on the first SearchView found lets
                    // the keyboard go away behind the drawer.
                    val entries =
                        generateSequence(it) { view ->
                            (view.parent as? View)
                        }
                    for (e in entries) {
                        if (e is SearchView) {
                            e.clearFocus()
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * forceFull is passed straight to RepoSync. A call made while a sync is running returns at
     * once without restarting it.
     */
    private fun refreshContent(forceFull: Boolean) {
        if (refreshing) return

        refreshing = true

        @Suppress("TooGenericExceptionCaught")
        val handler = object : RepoSync.SyncCallback {
            override fun onSyncStart() {
                swipeRefresh.isRefreshing = true
            }

            override fun onSyncError(
                ex: Throwable,
                fromPullToRefresh: Boolean,
            ) {
                val a = this@DepotActivity
                refreshing = false
                swipeRefresh.isRefreshing = false
                // A non-ApolloCallFault exception counts as code 0. With code 0 and
                // fromPullToRefresh false, the chain falls into the last branch, which also checks
                // fromPullToRefresh, so background sync failures without a code stay silent.
                val errorCode = (ex as? ApolloCallFault)?.errorCode ?: 0
                if (errorCode <= 0 && fromPullToRefresh) {
                    // No error code, check network.
                    if (!Cotg.app.hasActiveSessions()) {
                        Toast.makeText(a, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
                    } else {
                        val message = ex.localizedMessage ?: "Unknown error"
                        Toast.makeText(a, message, Toast.LENGTH_LONG).show()
                    }
                } else if (errorCode == 105) {
                    // Potentially invalid credentials or account error... check.
                    launch {
                        try {
                            // Account status 1 shows the disabled-account message and -1 shows the
                            // invalid-credentials message. Any other value, or an exception from
                            // the check, falls back to the sync error's own message.
                            val status = LoginManager.getAccountStatus(a)
                            val errorMsg = when (status) {
                                1 -> getString(R.string.login_account_disabled)
                                -1 -> getString(R.string.login_invalid_credentials)
                                else -> ex.localizedMessage ?: "Unknown error"
                            }
                            Toast.makeText(a, errorMsg, Toast.LENGTH_LONG).show()
                        } catch (e: Throwable) {
                            // Failed to check account status. Just show the original error.
                            val message = ex.localizedMessage ?: "Unknown error"
                            Toast.makeText(a, message, Toast.LENGTH_LONG).show()
                        }
                    }
                } else if (errorCode == 498) {
                    // Licence error... logout.
                    Toast.makeText(a, R.string.error_server_licence_error, Toast.LENGTH_LONG).show()
                    // Code 498 always shows the licence toast and logs out, whether or not the
                    // sync came from pull-to-refresh.
                    Cotg.app.logout(a, false)
                } else {
                    // Some other error.
                    if (fromPullToRefresh) {
                        val message = ex.localizedMessage ?: "Unknown error"
                        Toast.makeText(a, message, Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onSyncComplete(dataChanged: Boolean) {
                // Only a successful sync records the time. After an error lastRefreshTime keeps
                // its old value, so a reconnection can retry sooner.
                lastRefreshTime = SystemClock.elapsedRealtime()
                refreshing = false
                swipeRefresh.isRefreshing = false
                if (dataChanged) {
                    // The adapter is reloaded only when the sync reports a change, which avoids
                    // redrawing the grid on every periodic poll.
                    depotAdapter.reloadContents()
                }
            }
        }

        // Returns before the sync finishes. The handler above runs later and owns resetting
        // `refreshing` and the spinner.
        RepoSync.syncRepositoryAsync(this, forceFull, handler)
    }

    /**
     * Hides the three other items while search is open. Closing search does not set them visible
     * directly: it invalidates the menu so onCreateOptionsMenu inflates it again with the items
     * visible, unless a non-blank filter makes search re-expand.
     */
    private fun updateMenuState(menu: Menu, searchActive: Boolean) {
        if (searchActive) {
            // When search view is active, hide other menu items.
            menu.findItem(R.id.mitem_category).isVisible = false
            menu.findItem(R.id.mitem_sort).isVisible = false
            menu.findItem(R.id.mitem_refresh).isVisible = false
        } else {
            // When search view is inactive, show other menu items.
            invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a valid session, setup stops here and no layout, adapter or swipe listener is
        // created.
        if (!requireValidSession(false)) return

        setContentView(R.layout.depot_activity)
        setupToolbarAndDrawer()

        // Measures the display size and hands it to the adapter together with the layout manager,
        // which starts at 1 span. onConfigurationChanged later passes a fresh size to
        // updateColumnCount.
        val displaySize = Point().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(it)
        }
        val gridLayout = GridLayoutManager(this, 1)

        depotAdapter =
            DepotAdapter(
                this,
                settings,
                LayoutInflater.from(this),
                gridLayout,
                displaySize,
            )

        // Rebuilds the subtitle after each content change. Search text takes precedence over the
        // category. For example, path "/3/7" with category notes "Forms" and "Tax" and a count of
        // 12 gives "Forms/Tax (12)", while an empty path gives the entire-catalog label.
        depotAdapter.contentChangeListener = { numCats ->
            selectedCategoryIndex = numCats

            // Update subtitle:
            toolbar?.let {
                val subtitle: String? = if (depotAdapter.textFilter.isNullOrBlank()) {
                    categories?.let { cats ->
                        if (depotAdapter.categoryPath.isEmpty()) {
                            getString(R.string.entire_catalog)
                        } else {
                            CategoryPathFormatter.formatPath(cats, depotAdapter.categoryPath)
                        }
                    }
                } else {
                    getString(R.string.search_for, depotAdapter.textFilter)
                }
                val suffix = subtitle?.let {
                    if (selectedCategoryIndex >= 0) "$it ($selectedCategoryIndex)" else it
                }
                it.subtitle = suffix
            }
        }

        // The divider is added only when dividerDrawable returns one.
        gridView = findViewById<RecyclerView>(R.id.depot_grid).apply {
            adapter = depotAdapter
            CoroutineHelpers.dividerDrawable(this@DepotActivity)?.let { drawable ->
                addItemDecoration(DividerItemDecoration(drawable))
            }
            layoutManager = gridLayout
        }

        swipeRefresh = findViewById(R.id.swipe_refresh)
        swipeRefresh.setColorSchemeResources(
            R.color.refresh_progress1,
            R.color.refresh_progress2,
            R.color.refresh_progress3,
            R.color.refresh_progress4,
        )
        swipeRefresh.setProgressBackgroundColorSchemeColor(
            this.themeColor(R.attr.colorBackgroundFloating, 0),
        )
        // The pull gesture routes to onRefresh, which forces a full sync.
        swipeRefresh.setOnRefreshListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val displaySize = Point().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(it)
        }
        depotAdapter.updateColumnCount(displaySize)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu for action bar.
        menuInflater.inflate(R.menu.depot_fragment, menu)

        // Sets up the search action view. This block runs again each time invalidateOptionsMenu
        // rebuilds the menu.
        menu.findItem(R.id.mitem_search)?.actionView?.let {
            (it as? SearchView)?.let { v ->
                // Manually set search icon.
                v.findViewById<ImageView>(R.id.search_button)?.setImageResource(R.drawable.ic_search_24dp)

                v.queryHint = getString(R.string.search)

                // If text filter is set, show search bar.
                if (!depotAdapter.textFilter.isNullOrBlank()) {
                    v.isIconified = false
                    v.setQuery(depotAdapter.textFilter, false)
                    updateMenuState(menu, true)
                }

                v.setOnSearchClickListener {
                    updateMenuState(menu, true)
                }
                v.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Cancels any pending debounce so a late job cannot overwrite the
                        // submitted query with older text.
                        queryJob?.cancel()
                        queryJob = null
                        depotAdapter.textFilter = query
                        depotAdapter.reloadContents()
                        v.clearFocus()
                        return true
                    }

                    // Debounces typing: each change cancels the previous job, so typing "t", "a",
                    // "x" quickly applies only "tax", 700 ms after the last keystroke. Returning
                    // false leaves SearchView's default handling in place.
                    override fun onQueryTextChange(newText: String): Boolean {
                        queryJob?.cancel()
                        queryJob =
                            launch {
                                delay(700)
                                depotAdapter.textFilter = newText
                                depotAdapter.reloadContents()
                            }

                        return false
                    }
                })
                // Returning false lets SearchView carry out its default collapse after the menu
                // state is restored.
                v.setOnCloseListener {
                    updateMenuState(menu, false)
                    false
                }

                // Manually add a click listener to the close button.
                v.findViewById<View>(R.id.search_close_btn)?.setOnClickListener {
                    // The filter is cleared right away, before the view collapses and the menu
                    // is rebuilt.
                    v.setQuery("", false)
                    // Cancels the pending debounce first so it cannot reapply the old text after
                    // the filter is cleared.
                    queryJob?.cancel()
                    queryJob = null
                    depotAdapter.textFilter = ""
                    depotAdapter.reloadContents()
                    v.isIconified = true
                }
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mitem_refresh -> {
                // The menu refresh forces a full sync, the same as pull-to-refresh.
                refreshContent(true)
                true
            }

            R.id.mitem_category -> {
                // If categories have not loaded yet, nothing is shown, but the click is still
                // consumed.
                categories?.let {
                    showFragmentIfAbsent("categories") {
                        val size = it.size()
                        val list = ArrayList<Bookmark>(size)
                        for (i in 0 until size) {
                            list.add(it.valueAt(i))
                        }
                        // sortBy orders by the lower-cased note in the default locale, and
                        // categories with a null note sort first.
                        list.sortBy { cat ->
                            cat.note?.lowercase(Locale.getDefault())
                        }
                        CategoryViewFragment().apply {
                            arguments =
                                Bundle().apply {
                                    // The picker receives every category and the current path
                                    // under these argument keys.
                                    putParcelableArrayList("allCats", list)
                                    putString("currentPath", depotAdapter.categoryPath)
                                }
                        }
                    }
                }
                true
            }

            R.id.mitem_sort -> {
                showFragmentIfAbsent("order") {
                    SortOptions().apply {
                        // Seeds the sort picker with the adapter's current order and tag-first
                        // flag.
                        saveSortOrder(depotAdapter.sortOrder, depotAdapter.sortTagFirst)
                    }
                }
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSortChanged(
        sortOrder: Int,
        sortTagFirst: Boolean,
    ) {
        // A negative sortOrder means the picker was dismissed, so the fragment is popped.
        // Otherwise only a real change is applied and persisted per user, followed by a reload.
        if (sortOrder >= 0) {
            if (sortOrder != depotAdapter.sortOrder || sortTagFirst != depotAdapter.sortTagFirst) {
                depotAdapter.sortOrder = sortOrder
                depotAdapter.sortTagFirst = sortTagFirst

                // Persist the sort settings.
                AppPrefs.get(Cotg.app)
                    .edit()
                    .putUserInt(depotAdapter.profile.user, "SortOrder2.store", depotAdapter.sortOrder)
                    .putUserBoolean(depotAdapter.profile.user, "SortTag.store", depotAdapter.sortTagFirst)
                    .apply()

                // Reloads only after the new sort settings are in the adapter and saved.
                depotAdapter.reloadContents()
            }
        } else {
            popFragmentByTag("order")
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Both branches close the picker. Only a different path changes the adapter, so picking the
     * current path again triggers no reload.
     */
    override fun onCategorySelected(path: String) {
        if (path != depotAdapter.categoryPath) {
            depotAdapter.changeCategoryPath(path)
            onCloseRequested()
        } else {
            onCloseRequested()
        }
    }

    override fun onCloseRequested() {
        popFragmentByTag("categories")
    }

    override fun onStart() {
        super.onStart()

        val displaySize = Point().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(it)
        }
        // This warning is shown at every start while no session is active. It does not stop the
        // reload or the auto-refresh below.
        if (!Cotg.app.hasActiveSessions()) {
            Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_LONG).show()
        }

        // Categories load once per activity instance here. After that, only a CatChanged.RepoSync
        // broadcast reloads them.
        if (categories == null) {
            launch {
                reloadCategories()
            }
        }

        // Shows locally stored contents right away, before any sync.
        depotAdapter.reloadContents()

        // Kick off refresh a bit later.
        autoRefreshJob?.cancel()
        // Replaces any earlier loop, then syncs 500 ms after start and every 300000 ms (5 minutes)
        // after that until onStop cancels it.
        autoRefreshJob =
            launch {
                startAutoRefreshAfterDelay(500)
            }
    }

    override fun onStop() {
        // Don't keep auto-refreshing when in background.
        autoRefreshJob?.cancel()

        super.onStop()
    }

    override fun onRefresh() {
        refreshContent(true)
    }

    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        // Each action added here is handled in handleMessage below. The base class's actions are
        // kept by calling super first.
        filter.addAction("CatChanged.RepoSync")
        filter.addAction("BookInstalled.Library")
        filter.addAction("InstallError.Library")
        filter.addAction("CountChanged.Download")
    }

    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)

        when (intent.action) {
            "CatChanged.RepoSync" -> {
                launch {
                    reloadCategories()
                }
            }

            "BookInstalled.Library",
            "InstallError.Library",
            -> {
                // Update item in list directly, if possible, or schedule a content reload.
                val bookItem = intent.getParcelableExtra<BookItem>("bookItem")
                // result is true only if every item was updated in place. An empty list leaves
                // allUpdated true, so nothing reloads. If neither extra is present, result is
                // false and a full reload follows.
                val result =
                    if (bookItem != null) {
                        depotAdapter.updateItem(bookItem)
                    } else {
                        intent.getParcelableArrayListExtra<BookItem>("bookItems")?.let {
                            var allUpdated = true
                            it.forEach { item ->
                                if (!depotAdapter.updateItem(item)) {
                                    allUpdated = false
                                }
                            }
                            allUpdated
                        } ?: false
                    }
                if (!result) depotAdapter.reloadContents()
            }

            "CountChanged.Download" -> {
                // If any of the listed items are not currently in the adapter, reload all items.
                val rowIds = intent.getLongArrayExtra("itemIds")
                // A null or empty array does nothing. Otherwise the first id missing from
                // adapter.items triggers one reload and the loop stops.
                if (rowIds?.isNotEmpty() == true) {
                    for (rowId in rowIds) {
                        if (!depotAdapter.items.any { it.rowId == rowId }) {
                            depotAdapter.reloadContents()
                            break
                        }
                    }
                }
            }
        }
    }

    companion object CategoryPathFormatter {
        /**
         * 300000 ms is 5 minutes. It sets both the auto-refresh period and the reconnection
         * threshold.
         */
        private const val AUTO_REFRESH_INTERVAL = 300000L

        fun formatPath(
            lookup: SparseArray<Bookmark>,
            path: String,
        ): String {
            // Splits "/3/7" into "3" and "7", maps each id to its category note, and joins them as
            // "Forms/Tax". If any id is missing from lookup, the whole result is "", which
            // reloadCategories uses as the sign of a stale path.
            return path
                .split('/')
                .filter { it.isNotEmpty() }
                .map { (lookup.get(it.toInt()) ?: return "").note }
                .joinToString(separator = "/")
        }
    }

    /**
     * The category fetch runs on the IO dispatcher. The assignment and the path check run after it
     * returns, back on the caller's context.
     */
    private suspend fun reloadCategories() {
        val cats =
            withContext(Dispatchers.IO) {
                ContentHelper.getCategories()
            }
        categories = cats

        // If the contents are changing, the previously selected path might no longer exist,
        // in which case we need to reset the selection.
        depotAdapter.categoryPath.let {
            // A non-empty path that no longer resolves, because some segment's id was removed,
            // resets the adapter to the whole catalog.
            if (it.isNotEmpty() && CategoryPathFormatter.formatPath(cats, it).isEmpty()) {
                depotAdapter.changeCategoryPath("")
            }
        }
    }

    private suspend fun startAutoRefreshAfterDelay(timeMs: Long) {
        delay(timeMs)
        // Loops until its job is cancelled, with delay as the cancellation point. Without an
        // active session it skips the sync but keeps waiting for the next interval.
        while (true) {
            if (Cotg.app.hasActiveSessions()) {
                refreshContent(false)
            }
            delay(AUTO_REFRESH_INTERVAL)
        }
    }

    override fun onNetworkStatusChanged(networkConnected: Boolean) {
        if (networkConnected) {
            // On reconnection, if no sync is running and none has succeeded yet or the last one
            // was over 5 minutes ago, the loop restarts with an immediate sync, so the next
            // interval counts from now.
            if (!refreshing) {
                // Start sync again, unless it's been less than 5 minutes since the last one.
                if (lastRefreshTime == 0L ||
                    (SystemClock.elapsedRealtime() - lastRefreshTime) > AUTO_REFRESH_INTERVAL
                ) {
                    autoRefreshJob?.cancel()
                    autoRefreshJob = launch {
                        startAutoRefreshAfterDelay(0)
                    }
                }
            }
        }
    }
}
