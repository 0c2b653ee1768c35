/*
 * Shows the user's library list and keeps it in step with document state broadcasts. It also
 * manages a status-filter bitmask through a filter dialog, tints the filter icon when only some
 * statuses are shown, and opens a form action delivered by intent. The action is stored in
 * onCreate or onNewIntent and consumed once in onResume. onStart runs an hourly auto-clean and
 * schedules weekly maintenance after a one-minute delay, which onStop cancels if it is still
 * pending.
 */
package com.ralralio.cotg.library

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.JobIntentService
import androidx.core.content.edit
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.MessageReceiverService
import com.ralralio.cotg.ViewerLauncherActivity
import com.ralralio.cotg.formsubmit.FormSubmitService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.remote.LoginManager
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.common.themeColor
import app.util.putUserLong
import kotlinx.coroutines.Dispatchers
import app.util.AppPrefs

/**
 * Presents the list of items in user's library.
 */
class LibraryActivity : LibraryBaseActivity(), FilterDialogFragment.FilterListener {
    /**
     * Holds the "cotg_action" extra until onResume reads and clears it, so each delivered intent
     * is acted on at most once.
     */
    private var pendingAction: String? = null
    /**
     * Kept so onStop can cancel maintenance still waiting out its delay; the job sets it back to
     * null when it finishes.
     */
    private var maintenanceJob: Job? = null

    override fun createAdapter(bookCoverSize: Point): LibraryAdapter {
        return LibraryAdapter(
            LayoutInflater.from(this),
            this,
            LibraryAdapter.Settings(0, true, bookCoverSize),
            settings
        )
    }

    fun tintFilterIcon(menu: Menu) {
        menu.findItem(R.id.mitem_filter).let { filterItem ->
            if (filterItem != null) {
                val adapter = contentAdapter
                // Tint only for a partial status filter with no text filter. For example, 0x05 is
                // tinted, while 0x1f (all five low bits set) and 0 are not.
                if (adapter.settings.isStatusFilterAvailable &&
                    adapter.statusFilter != 0L && (adapter.statusFilter and 0x1fL) != 0x1fL &&
                    adapter.textFilter.isNullOrBlank()
                ) {
                    val accentColor = this.themeColor(android.R.attr.colorAccent, 0)
                    filterItem.icon?.run {
                        // mutate() keeps the color filter from spreading to other users of the
                        // same drawable's shared state.
                        mutate()
                        setColorFilter(PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP))
                    }
                } else {
                    filterItem.icon?.run {
                        mutate()
                        setColorFilter(null)
                    }
                }
            }
        }
    }

    override fun onFiltersReset() {
        popFragmentByTag("filters")
    }

    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)
        when (intent.action) {
            "StateChanged.Document" -> {
                val adapter = contentAdapter
                val bookItem = intent.getParcelableExtra<Parcelable>("bookItem") as BookItem

                // Replace the listed copy of the changed item
                for (index in adapter.items.indices) {
                    val oldItem = adapter.items[index]
                    if (oldItem.rowId != bookItem.rowId) {
                        continue
                    }
                    // If the old and new statuses fall on different sides of the filter, the item
                    // may have to appear or disappear, so the list is re-filtered; otherwise
                    // redrawing one row is enough.
                    val filterChanged =
                        adapter.isStatusFilterSet(oldItem.status) != adapter.isStatusFilterSet(bookItem.status)
                    adapter.items[index] = bookItem
                    adapter.notifyItemChanged(index)
                    if (filterChanged) {
                        adapter.refreshContents()
                    }
                    // Only the first row with a matching rowId is replaced.
                    break
                }
                // An expired document is cleaned at once.
                adapter.onDocumentStateChanged(bookItem.rowId)

                // Status 3 with a signed-in user triggers a server call on the IO dispatcher. If
                // the adapter's listener is gone, nothing is launched.
                if (bookItem.status == 3 && adapter.profile.user != null) {
                    val id = bookItem.rowId
                    adapter.listener.get()?.scope?.launch(Dispatchers.IO) {
                        FormSubmitService.instance?.onEditOnServer(id)
                    }
                }
            }
        }
    }

    override fun registerActions(intentFilter: IntentFilter) {
        super.registerActions(intentFilter)
        // Without this action, handleMessage would never receive document state changes.
        intentFilter.addAction("StateChanged.Document")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.nav_title_my_library)
        pendingAction = intent?.getStringExtra("cotg_action")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        pendingAction = intent?.getStringExtra("cotg_action")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mitem_filter -> {
                showFragmentIfAbsent("filters") {
                    // One flag per status, in FilterDialogFragment.statusOrder order, telling the
                    // dialog which statuses the current filter includes.
                    val filters = BooleanArray(5) {
                        contentAdapter.isStatusFilterSet(FilterDialogFragment.statusOrder[it])
                    }
                    val fragment = FilterDialogFragment()
                    // Reuses the fragment's arguments bundle if present; otherwise it attaches a
                    // new one.
                    val arguments = fragment.arguments ?: Bundle().also { fragment.arguments = it }
                    arguments.putBooleanArray("filters", filters)
                    fragment
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        tintFilterIcon(menu)
        return true
    }

    override fun onResume() {
        super.onResume()

        val action = pendingAction
        pendingAction = null
        if (action != null) {
            if (action.startsWith("${Cotg.app.customHostOpenForm}/")) {
                val url = Uri.parse("${Cotg.app.customSchemes.first()}://$action")
                startActivity(
                    Intent(Intent.ACTION_VIEW, url, this, ViewerLauncherActivity::class.java)
                        .putExtra("standalone", false)
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        FormSubmitService.scheduleIfNeededAsync(this)

        // Auto-cleaning
        val now = System.currentTimeMillis()
        val appPrefs = AppPrefs.get(this)
        // The stored time starts at 0, so the first start always cleans. Writing the new time
        // before starting the clean makes later starts within the hour skip it.
        if (appPrefs.getLong("LastAutoClean.library", 0) + DateUtils.HOUR_IN_MILLIS < now) {
            appPrefs.edit {
                putLong("LastAutoClean.library", now)
            }
            LibraryService.startAutoClean(LogSource.SCHEDULED)
        }

        // Delayed maintenance once a week
        if (appPrefs.getLong("LastSlowMaint.library", 0) + DateUtils.WEEK_IN_MILLIS < now) {
            // The timestamp is written only after the one-minute delay. If onStop cancels the job
            // first, neither the timestamp nor the work is committed, so maintenance is tried
            // again on the next start.
            maintenanceJob = launch {
                delay(DateUtils.MINUTE_IN_MILLIS)
                appPrefs.edit {
                    putLong("LastSlowMaint.library", System.currentTimeMillis())
                }
                JobIntentService.enqueueWork(
                    Cotg.app,
                    LibraryService::class.java,
                    LibraryService.JOB_ID,
                    Intent("FreshCache.Library")
                )
                maintenanceJob = null
            }
        }

        // Push notifications count as enabled unless the preference was explicitly set to false.
        if (AppPrefs.get(Cotg.app).getBoolean("PushNotifEnabled.store", true)) {
            MessageReceiverService.optInForNotification(this)
        }
        LoginManager.checkServerAuthorization(this)
    }

    override fun onStop() {
        val job = this.maintenanceJob
        if (job != null) {
            // Cancelling interrupts the suspended delay, so no timestamp is saved and no work is
            // enqueued.
            job.cancel(null)
        }
        super.onStop()
    }

    override fun onFilterToggled(filterBit: Int, newValue: Boolean) {
        val adapter = contentAdapter
        val oldFilter = adapter.statusFilter
        // Sets the bit when the value is true and clears it otherwise, since inv(inv(old) or bit)
        // equals old with that bit cleared. For example, 0b10110 with bit 2 cleared gives 0b10010.
        val newFilter = when {
            newValue -> oldFilter or (1L shl filterBit)
            else -> (oldFilter.inv() or (1L shl filterBit)).inv()
        }
        // An unchanged filter is neither saved nor refreshed. A changed filter is stored per user
        // under the adapter's preference key.
        if (oldFilter != newFilter) {
            adapter.statusFilter = newFilter
            AppPrefs.get(Cotg.app).edit()
                .putUserLong(
                    adapter.profile.user,
                    adapter.preferenceKey("StatusFilter.library"),
                    adapter.statusFilter
                )
                .apply()
            adapter.refreshContents()
        }
        // The icon is re-tinted because the toggle may have moved the filter between partial and
        // full or empty.
        toolbar?.menu?.let { tintFilterIcon(it) }
    }
}
