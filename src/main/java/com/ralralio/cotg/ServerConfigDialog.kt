/*
 * Lets the user choose a server: the global default, a custom URL typed by hand, or one of the
 * servers found on the network. The prober callback keeps the detected rows, which sit just after
 * firstSeparator, in step with discovery, and onCheckedChanged makes all radios behave as one
 * group. Typing schedules a delayed checkServerUrl, which normalizes the text, asks the server for
 * its identity and records validatedUrl and validatedName, using requestCounter to drop stale
 * replies. Back and home go through saveSelection, which writes the choice to preferences before
 * finishing. Discovery runs from onResume to onPause.
 */
package com.ralralio.cotg

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.net.nsd.NsdManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.edit

import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.remote.ServerProber

import com.objectiflune.captureonthego.R

import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import app.ui.NoOpClickListener
import app.ui.SaveServerListener

import app.util.DialogUtils
import app.util.DisplayUtils
import app.util.AppPrefs

/**
 * Serves as its own TextWatcher for the custom URL field and as the checked-change listener of
 * every radio, including rows added later.
 */
class ServerConfigDialog : BaseActivity(), TextWatcher, CompoundButton.OnCheckedChangeListener {
    /**
     * One listed server: the name and URL stored when it is chosen, plus its inflated row and the
     * radio inside it.
     */
    class ServerRow(val name: String, val url: String, val view: View, val radio: RadioButton)

    lateinit var mainLayout: ViewGroup
    lateinit var firstSeparator: View
    lateinit var checkGlobal: RadioButton
    lateinit var checkCustom: RadioButton
    lateinit var labelCustomUrl: TextView
    lateinit var editCustomUrl: EditText

    /**
     * Normalized URL from the last check that was still current; null when the text was blank, had
     * no host or used a scheme other than http or https.
     */
    var validatedUrl: String? = null
    /**
     * Name built from the identity reply; null when the server did not answer, which saveSelection
     * treats as no service.
     */
    var validatedName: String? = null
    /**
     * Incremented by every edit and every check; a check stores its result only if no increment
     * happened while it waited for the server.
     */
    var requestCounter = 0
    /**
     * Cleared by every edit and set again when a check finishes; while false, saveSelection runs a
     * check before saving.
     */
    var urlValidated = false
    var checkJob: Job? = null
    val rows = mutableListOf<ServerRow>()

    // Rebuilds the list of detected servers, keeping the rows that are still found or checked
    val prober = ServerProber(this, { candidates ->
        val completeList = LinkedHashMap(candidates)
        val existingByUrl = completeList.keys
        val toRemove = mutableListOf<View>()
        val keptRows = mutableMapOf<String, ServerRow>()
        // Each current row is kept if discovery still reports it, kept and added back to the list
        // if it is the current selection, or removed otherwise.
        rows.forEach { row ->
            when {
                existingByUrl.contains(row.url) -> keptRows[row.url] = row
                row.radio.isChecked -> {
                    keptRows[row.url] = row
                    completeList[row.url] = row.name
                }
                else -> toRemove += row.view
            }
        }
        toRemove.forEach { mainLayout.removeView(it) }
        val sortedCandidates = completeList.toList().sortedWith(compareBy({ it.second }, { it.first }))
        rows.clear()
        // New rows go right after the previous row in sorted order, starting at firstSeparator;
        // kept rows are not moved.
        var previousView: View = firstSeparator
        sortedCandidates.forEach { (url, name) ->
            val row = keptRows[url] ?: createRow(url, name).also { row ->
                mainLayout.addView(row.view, mainLayout.indexOfChild(previousView) + 1)
            }
            rows += row
            previousView = row.view
        }
    })

    /**
     * Each edit discards the last result, bumps requestCounter so a reply still in flight is
     * ignored, cancels the pending check and schedules a new one a second later.
     */
    override fun afterTextChanged(s: Editable) {
        urlValidated = false
        requestCounter++
        editCustomUrl.error = null
        checkJob?.cancel()
        // Drops the server name from the label until the new text is checked.
        updateCustomLabel(null)
        checkJob = launch {
            delay(1000)
            checkServerUrl(null)
        }
        // Editing the URL selects the custom option, and onCheckedChanged then clears the other
        // radios.
        checkCustom.isChecked = true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    /**
     * The network status broadcast, added in registerActions, restarts SSDP discovery.
     */
    override fun handleMessage(intent: Intent) {
        if ("On.NetworkStatus" == intent.action) {
            prober.ssdpDiscoverer.value.start()
        }
        super.handleMessage(intent)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        filter.addAction("On.NetworkStatus")
    }

    /**
     * Makes the window a square whose side is the smaller dimension of the visible frame minus the
     * navigation bar; e.g. a 1200x800 frame with a 0x48 bar gives 752x752.
     */
    fun resizeWindow(orientation: Int) {
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        val insets = DisplayUtils.getNavigationBarSize(this, orientation)
        r.right -= insets.width
        r.bottom -= insets.height
        val desiredSize = min(r.width(), r.height())
        window.setLayout(desiredSize, desiredSize)
    }

    /**
     * Back only closes the dialog once saveSelection has stored something; otherwise the dialog
     * stays open.
     */
    override fun onBackPressed() {
        saveSelection {
            finish()
        }
    }

    /**
     * The radios live in separate layouts, so this keeps them exclusive by hand: checking one
     * unchecks every other. Each uncheck calls this listener again with isChecked false, which
     * does nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (buttonView !== checkGlobal) {
                checkGlobal.isChecked = false
            }
            if (buttonView !== checkCustom) {
                checkCustom.isChecked = false
            }
            rows.filterNot { it.radio === buttonView }.forEach { it.radio.isChecked = false }
        }
    }

    /**
     * On large screens the resize waits for the next layout pass, so the frame is measured after
     * the layout for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayUtils.isLargeScreen(this)) {
            val observer = window.decorView.viewTreeObserver
            observer.addOnGlobalLayoutListener(OrientationListener(observer, this, newConfig))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.server_config)
        val prefs = AppPrefs.get(this@ServerConfigDialog)
        // Raw text of the custom field as saved in onStop.
        val lastUrl = prefs.getString("LastUrl.ServerConfigDialog", "")!!
        mainLayout = findViewById(R.id.main_layout)
        firstSeparator = findViewById(R.id.first_separator)
        checkGlobal = (findViewById<RadioButton>(R.id.check_server_global)).apply { this.setOnCheckedChangeListener(this@ServerConfigDialog) }
        checkCustom = (findViewById<RadioButton>(R.id.check_server_custom)).apply { this.setOnCheckedChangeListener(this@ServerConfigDialog) }
        labelCustomUrl = findViewById(R.id.label_server_custom)
        editCustomUrl = (findViewById<EditText>(R.id.edit_server_custom)).apply {
            setText(lastUrl)
            addTextChangedListener(this@ServerConfigDialog)
        }
        val otherServerId = prefs.getString("CustomServerId.store", "")!!
        val otherServerUrl = prefs.getString("CustomServerUrl.store", "")!!
        // A stored server whose URL differs from the normalized last text is shown as a checked
        // detected row; if they match, the custom option is checked; with nothing stored, the
        // global option is.
        if (otherServerId.isNotEmpty() && otherServerUrl.isNotEmpty()) {
            val normalizedCustomUrl = UrlNormalizer.normalizeUrl(lastUrl)
            if (otherServerUrl != normalizedCustomUrl) {
                val row = createRow(otherServerUrl, otherServerId).apply { radio.isChecked = true }
                rows += row
                mainLayout.addView(row.view, mainLayout.indexOfChild(firstSeparator) + 1)
            } else {
                checkCustom.isChecked = true
            }
        } else {
            checkGlobal.isChecked = true
        }
        // The whole row, not just its radio, selects the option.
        findViewById<View>(R.id.row_server_global).setOnClickListener {
            checkGlobal.isChecked = true
        }
        findViewById<View>(R.id.row_server_custom).setOnClickListener {
            checkCustom.isChecked = true
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow saves like back does and only finishes on success.
        return if (item.itemId == android.R.id.home) {
            saveSelection {
                finish()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Stop the NSD discovery and drop everything it found
        prober.nsdDiscoverer.value.stop()
        prober.ssdpDiscoverer.value.stop()
        // Drops a check that is still waiting on its delay.
        checkJob?.cancel()
        checkJob = null
        super.onPause()
    }

    /**
     * Since onPause cancelled any pending check, the current text is checked again at once before
     * both discoverers restart.
     */
    override fun onResume() {
        super.onResume()
        if (DisplayUtils.isLargeScreen(this)) {
            resizeWindow(resources.configuration.orientation)
        }
        checkJob?.cancel()
        checkJob = launch { checkServerUrl(null) }
        // Start the NSD discovery
        prober.nsdDiscoverer.value.start()
        prober.ssdpDiscoverer.value.start()
    }

    /**
     * Stores the field as typed, not normalized, so onCreate can restore it exactly.
     */
    override fun onStop() {
        AppPrefs.putString(AppPrefs.get(this@ServerConfigDialog),
            "LastUrl.ServerConfigDialog", editCustomUrl.text.toString()
        )
        super.onStop()
    }

    /**
     * Inflates the row without attaching it, since callers insert it where they need it, and joins
     * its radio to the shared listener.
     */
    fun createRow(url: String, name: String): ServerRow {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.server_config_dyn_row, mainLayout, false)
        val row = ServerRow(name, url, view, view.findViewById(R.id.check_server_detected))
        row.radio.setOnCheckedChangeListener(this)
        row.view.findViewById<TextView>(R.id.label_server_detected).text = row.name
        row.view.findViewById<TextView>(R.id.label_server_address).text = url
        row.view.setOnClickListener {
            row.radio.isChecked = true
        }
        return row
    }

    /**
     * Shows the server name in the custom label when known, e.g. with "Main - 2", otherwise the
     * plain custom label.
     */
    fun updateCustomLabel(name: String?) {
        labelCustomUrl.text = if (!name.isNullOrEmpty()) {
            getString(R.string.server_custom_named, name)
        } else {
            getString(R.string.server_custom)
        }
    }

    /**
     * Writes the current choice to preferences and calls onSuccess only when something was
     * written. Global clears the stored server, a detected row stores its URL and name, and the
     * custom option may first run a check and then call itself again.
     */
    fun saveSelection(onSuccess: () -> Unit) {
        when {
            checkGlobal.isChecked -> {
                AppPrefs.get(this@ServerConfigDialog).edit {
                    remove("CustomServerUrl.store")
                    remove("CustomServerId.store")
                }
                onSuccess()
            }
            // Neither global nor custom is checked, so a detected row should be; if none is,
            // nothing is saved and onSuccess is not called.
            !checkCustom.isChecked -> {
                val selected = rows.firstOrNull { it.radio.isChecked }
                if (selected != null) {
                    AppPrefs.get(this@ServerConfigDialog).edit {
                        putString("CustomServerUrl.store", selected.url)
                        putString("CustomServerId.store", selected.name)
                    }
                    onSuccess()
                }
            }
            else -> {
                // The check sets urlValidated before whenDone runs, so the second call reaches the
                // branch below.
                if (!urlValidated) {
                    checkServerUrl({
                        saveSelection(onSuccess)
                    })
                } else {
                    val url = validatedUrl
                    val name = validatedName
                    // An empty URL means the check rejected the text, so the field shows an error
                    // instead.
                    if (!url.isNullOrEmpty()) {
                        if (!name.isNullOrEmpty()) {
                            AppPrefs.get(this@ServerConfigDialog).edit {
                                putString("CustomServerUrl.store", url)
                                putString("CustomServerId.store", name)
                            }
                            onSuccess()
                        } else {
                            // A URL whose server gave no name is offered anyway: yes passes the
                            // URL and onSuccess to SaveServerListener, no does nothing.
                            DialogUtils.buildDialog(this@ServerConfigDialog, R.string.server_no_service_message, R.string.server_no_service_title) {
                                builder.setPositiveButton(R.string.yes, SaveServerListener(this@ServerConfigDialog, url, onSuccess))
                                builder.setNegativeButton(R.string.no, NoOpClickListener())
                            }.builder.show()
                        }
                    } else {
                        editCustomUrl.error = getString(R.string.error_invalid_url)
                    }
                }
            }
        }
    }

    /**
     * Runs in a coroutine. Blank text, no host or a scheme other than http or https is recorded at
     * once as invalid; otherwise the server is asked for its identity. whenDone runs on both
     * paths, even when a newer request has made this result stale.
     */
    fun checkServerUrl(whenDone: (() -> Unit)?) {
        launch {
            // Takes its own number; any later edit or check makes this one stale.
            val counter = ++requestCounter
            val input = editCustomUrl.text.toString()
            val uri = if (input.isBlank()) null else Uri.parse(UrlNormalizer.normalizeUrl(input))
            if (uri == null || uri.host.isNullOrEmpty() || uri.scheme?.lowercase()?.let { it != "http" && it != "https" } == true) {
                validatedUrl = null
                validatedName = null
                urlValidated = true
                whenDone?.invoke()
                return@launch
            }
            val sanitizedUrl = UrlNormalizer.normalizeUrl(input)
            var serverName: String? = null
            try {
                @Suppress("UNCHECKED_CAST")
                val identity = Apollo(sanitizedUrl).serverIdentity() as Map<String, Any?>
                val name = identity["name"] as? String
                val instance = identity["instance"] as? String
                // E.g. name "Main" with instance "2" gives "Main - 2"; a missing instance leaves
                // just the name, and an empty or missing name is kept as is, which later counts as
                // unnamed.
                serverName = if (instance.isNullOrEmpty() || name.isNullOrEmpty()) name else "$name - $instance"
            } catch (e: Exception) {
                // the server did not answer: it stays unnamed
            }
            // only the latest request updates the state
            if (counter == requestCounter) {
                validatedUrl = sanitizedUrl
                validatedName = serverName
                updateCustomLabel(serverName)
                urlValidated = true
            }
            whenDone?.invoke()
        }
    }

    companion object UrlNormalizer {
        fun normalizeUrl(baseUrl: String): String {
            return baseUrl.takeIf { !it.contains("://") }?.let { "http://$it" } ?: baseUrl
        }
    }
}
