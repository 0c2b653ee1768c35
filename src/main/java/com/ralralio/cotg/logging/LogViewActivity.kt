/*
 * Shows the operation log entries in a list that can be sorted and filtered, and lets the user
 * email them as a CSV attachment or delete them after confirming. Tapping a column header changes
 * sortOrder, and the filter fragment sets filterAction. Both values go straight to
 * OperationLogs.queryEntries, which refreshContents runs off the main thread before it replaces
 * the adapter's entries. While resumed, the activity is registered as OperationLogs.entryCallback
 * and as a preference listener, so new entries or changed log settings reload the list. onPause
 * removes both registrations again. The email and delete menu items are enabled only while the
 * list has entries.
 */
package com.ralralio.cotg.logging

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppPrefs
import app.util.ConnectionConfig
import app.util.BottomDividerItemDecoration
import app.util.DialogUtils
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.LocalFileProvider
import com.ralralio.cotg.NotificationCenter
import com.objectiflune.captureonthego.R
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import app.ui2.NoOpDialogListener
import app.util.AutoDownloadSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.common.CoroutineHelpers

class LogViewActivity : BaseActivity(), LogFilterFragment.LogFilterListener {

    /**
     * Values come in pairs of "Column" for ascending and "Column DESC" for descending. The default
     * shows the newest entries first.
     */
    private var sortOrder = "Time DESC"
    /**
     * Null means no action filter. The filter fragment receives this as 0.
     */
    private var filterAction: LogAction? = null
    private lateinit var headerTimestamp: TextView
    private lateinit var headerEvent: TextView
    private lateinit var headerSource: TextView
    private lateinit var headerDescription: TextView
    private lateinit var headerResult: TextView
    private lateinit var adapter: LogAdapter
    /**
     * A single kept instance lets onPause unregister exactly the listener that onResume
     * registered.
     */
    private val preferenceListener = PreferenceListener(this)

    override fun onFilterSelected(action: LogAction?) {
        filterAction = action
        updateTitle()
        refreshContents()
    }

    override fun onAnyFilterSelected() {
        // Only closes the filter fragment. filterAction is left unchanged here.
        popFragmentByTag("action_filter")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logs_view_activity)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val view = findViewById<RecyclerView>(R.id.list_view)
        val inflater = LayoutInflater.from(this)
        adapter = LogAdapter(inflater)
        view.adapter = adapter
        view.layoutManager = LinearLayoutManager(this)

        // The bottom divider is added only when a drawable is available.
        val divider = CoroutineHelpers.dividerDrawable(this)
        if (divider != null) {
            view.addItemDecoration(BottomDividerItemDecoration(divider))
        }

        headerTimestamp = findViewById(R.id.header_timestamp)
        headerEvent = findViewById(R.id.header_event)
        headerSource = findViewById(R.id.header_source)
        headerDescription = findViewById(R.id.header_description)
        headerResult = findViewById(R.id.header_result)

        // All five headers share one handler, which tells the columns apart by view identity.
        headerTimestamp.setOnClickListener(::onHeaderClicked)
        headerEvent.setOnClickListener(::onHeaderClicked)
        headerSource.setOnClickListener(::onHeaderClicked)
        headerDescription.setOnClickListener(::onHeaderClicked)
        headerResult.setOnClickListener(::onHeaderClicked)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.log_viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mitem_filter -> {
                // The tag keeps a second filter fragment from being stacked. It is the same tag
                // that onAnyFilterSelected pops.
                showFragmentIfAbsent("action_filter") {
                    val fragment = LogFilterFragment()
                    fragment.arguments = Bundle().apply {
                        putInt("filter", filterAction?.value ?: 0)
                    }
                    fragment
                }
                true
            }
            R.id.mitem_email -> {
                try {
                    val dateFormat = DateFormat.getDateTimeInstance()
                    val subject = getString(R.string.log_email_subject, dateFormat.format(Date()))
                    // exportCsv writes the entries currently held by the adapter to a file. The
                    // provider URI lets the mail app read that file.
                    val srcUri = LocalFileProvider.UriFactory.uriFor(this, adapter.exportCsv(this))
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "message/rfc822"
                        putExtra(Intent.EXTRA_SUBJECT, subject)
                        putExtra(Intent.EXTRA_STREAM, srcUri)
                    }
                    // When no app can handle the send intent, an error notification is shown
                    // instead of starting the activity.
                    if (intent.resolveActivity(packageManager) != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } else {
                        NotificationCenter.showError(getString(R.string.app_not_available), "nc_submission_status")
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (op: Throwable) {
                    Log.w("LogViewActivity", op.message ?: op::class.java.name)
                }
                true
            }
            R.id.mitem_delete -> {
                val prefs = AppPrefs.get(Cotg.getInstance())
                // The preference defaults to true. When it is false, choosing the item does
                // nothing.
                if (prefs.getBoolean("EnableClearLogs.logging", true)) {
                    DialogUtils.buildDialog(this, R.string.log_delete_confirm, null) {
                        builder.setPositiveButton(android.R.string.ok, ConfirmDeleteListener(this@LogViewActivity))
                        builder.setNegativeButton(android.R.string.cancel, NoOpDialogListener())
                    }.builder.show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // Email needs at least one entry. Delete needs that and also the clear-logs preference.
        val showEmail = adapter.entries.isNotEmpty()
        menu.findItem(R.id.mitem_email)?.isEnabled = showEmail

        menu.findItem(R.id.mitem_delete)?.let { dalete ->
            val prefs = AppPrefs.get(Cotg.getInstance())
            // This duplicates the check in onOptionsItemSelected, so the item's enabled state
            // matches what choosing it would do.
            dalete.isEnabled = prefs.getBoolean("EnableClearLogs.logging", true)
                    && showEmail
        }
        return true
    }

    override fun onPause() {
        val ctx = Cotg.getInstance()
        val prefs = AppPrefs.get(ctx)
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        // Clearing the callback stops new log entries from refreshing an activity that is no
        // longer in the foreground.
        OperationLogs.entryCallback = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        updateHeaderLabels()
        refreshContents()
        // Set after the first refresh. From then on, every new log entry triggers another reload.
        OperationLogs.entryCallback = ::refreshContents

        val ctx = Cotg.getInstance()
        val prefs = AppPrefs.get(ctx)
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Re-check the logging configuration when a user is configured
        launch {
            // Loading the connection config happens in the coroutine rather than in the
            // synchronous part of onResume.
            val settings = ConnectionConfig.load()
            if (settings.user != null) {
                OperationLogs.checkLoggingConfig(settings)
            }
        }
    }

    // Toggles the sort direction of the clicked column, or selects it ascending
    private fun onHeaderClicked(view: View) {
        // Timestamp flips between the two Time orders, and from any other column it starts at
        // "Time DESC". Other columns start ascending: from "Time DESC", tapping Source gives
        // "Source", and tapping it again gives "Source DESC". A view that matches no header resets
        // the order to "Time DESC".
        sortOrder = if (view === headerTimestamp) {
            if (sortOrder == "Time DESC") "Time"
            else "Time DESC"
        } else if (view === headerEvent) {
            if (sortOrder == "Action") "Action DESC"
            else "Action"
        } else if (view === headerSource) {
            if (sortOrder == "Source") "Source DESC"
            else "Source"
        } else if (view === headerDescription) {
            if (sortOrder == "Context") "Context DESC"
            else "Context"
        } else if (view === headerResult) {
            if (sortOrder == "Result") "Result DESC"
            else "Result"
        } else {
            "Time DESC"
        }
        updateHeaderLabels()
        refreshContents()
    }

    /**
     * For example, with sortOrder "Action DESC", the Action header gets a down arrow and every
     * other header gets an empty string.
     */
    private fun sortIndicator(ascName: String, descName: String): String {
        return if (sortOrder == ascName) "\u25B2" // Arrow Up
        else if (sortOrder == descName) "\u25BC" // Arrow Down
        else ""
    }

    private fun refreshContents() {
        launch {
            // Captured before the query, so the menu is rebuilt only when the list switches
            // between empty and non-empty.
            val wasEmpty = adapter.entries.isEmpty()
            // Runs on the IO dispatcher. A missing user is passed as an empty string.
            adapter.entries = withContext(Dispatchers.IO) {
                val rows = OperationLogs.queryEntries(
                    filterAction,
                    sortOrder,
                    settings.user ?: "",
                    null,
                    null
                )
                rows
            }
            // The whole list is replaced, so the entire adapter is notified.
            adapter.notifyDataSetChanged()

            if (wasEmpty != adapter.entries.isEmpty()) {
                invalidateOptionsMenu()
            }
        }
    }

    private fun updateHeaderLabels() {
        // trim() removes surrounding whitespace, so a header without an indicator has no stray
        // space.
        headerTimestamp.text = getString(
            R.string.log_header_datetime,
            sortIndicator("Time", "Time DESC")
        ).trim()
        headerEvent.text = getString(
            R.string.log_header_event,
            sortIndicator("Action", "Action DESC")
        ).trim()
        headerSource.text = getString(
            R.string.log_header_source,
            sortIndicator("Source", "Source DESC")
        ).trim()
        headerDescription.text = getString(
            R.string.log_header_description,
            sortIndicator("Context", "Context DESC")
        ).trim()
        headerResult.text = getString(
            R.string.log_header_result,
            sortIndicator("Result", "Result DESC")
        ).trim()
    }

    private fun updateTitle() {
        // With a filter set, the title becomes the viewer title, a dash, then the action's own
        // text. With no filter, only the viewer title is shown.
        title = filterAction?.let {
            "${getString(R.string.log_viewer_title)} - ${getString(it.textRessource)}"
        } ?: getString(R.string.log_viewer_title)
    }

    /** Refreshes the list and the menu when the log retention or the clear policy changes. */
    private class PreferenceListener(private val activity: LogViewActivity) : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            // Any other preference change is ignored.
            if (key == AutoDownloadSettings.PrefKeys.logRetentionKey || key == "EnableClearLogs.logging") {
                activity.refreshContents()
                // Invalidating the menu re-reads the clear-logs preference for the delete item.
                activity.invalidateOptionsMenu()
            }
        }
    }

    /** "Delete all" confirmed: removes the user's entries, then shows the emptied list. */
    private class ConfirmDeleteListener(private val activity: LogViewActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Clearing runs on the IO dispatcher and finishes before refreshContents starts its
            // own query. The emptied result then disables the email and delete items.
            activity.launch {
                withContext(Dispatchers.IO) { OperationLogs.clear(activity.settings.user ?: "") }
                activity.refreshContents()
            }
        }
    }

    companion object {

        const val INITIAL_INDEX = 0
    }
}
