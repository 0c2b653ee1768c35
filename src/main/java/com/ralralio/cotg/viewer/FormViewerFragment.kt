/*
 * Shows a form bundle in a WebView that is bridged through CordovaNative, and lets the page keep
 * its form state and submit the form through a private JavaScript interface. onCreate takes the
 * bundle id, owner and title from an Intent in the arguments. onCreateView builds the WebView and
 * the bridge. onStart loads the bundle file once, and loadUrl marks the page loaded and asks it to
 * restore its state. Pausing and stopping save state and pause the bridge, and the lifecycleState
 * and loadState integers decide which of these calls do any work. The options menu leads to
 * printing, search mode and a web console of collected page messages.
 */
package com.ralralio.cotg.viewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.viewer.listeners.ActionModeCallbackWrapper

import com.ralralio.cordova.CordovaNative
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.LocalFileProvider
import com.ralralio.cotg.WebConsole
import com.ralralio.cotg.formsubmit.FormSubmitter
import com.ralralio.cotg.library.LibraryActivity
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.viewer.navigation.BookNavigator
import com.ralralio.utility.NonObfuscateable
import com.objectiflune.captureonthego.R

import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.BackPressHandler
import app.util.CoroutineFragment

import cordova.webview.CordovaHost

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.model.HashtagParser

import app.cache.HtmlResourceCache

class FormViewerFragment : CoroutineFragment(), CordovaHost {

    private lateinit var webView: WebView
    private lateinit var contentFrame: RelativeLayout
    /**
     * Console lines are collected only when userType is at least 6. Otherwise the list is null, so
     * onConsoleMessage drops every message and the web console opens empty.
     */
    private val consoleMessages: ArrayList<String>? = if (Cotg.getInstance().userType >= 6) ArrayList() else null
    /**
     * Uptime in milliseconds of the last print request that was accepted.
     */
    private var lastPrintTime: Long = 0
    /**
     * An empty bundleId means no form was opened, and onDestroy, pauseViewer, onStart and onStop
     * then skip their bundle work.
     */
    private var bundleId = ""
    private var docTitle = ""
    private var owner = ""
    internal val handlers = ArrayList<BackPressHandler>()
    /**
     * Keys are intent actions in the order they were first registered, and each value holds the
     * callbacks for that action.
     */
    internal val intentListeners = LinkedHashMap<String, MutableList<(Intent) -> Unit>>()
    internal var cordova: CordovaNative? = null
    /**
     * Holds one of the LIFECYCLE_ constants, or 0 before the first resume.
     */
    var lifecycleState = 0
    internal var viewerMode = BookNavigator.ViewerMode.NORMAL
    private var searchController: FormSearchCallback? = null
    private var webConsoleEnabled = false
    /**
     * When false, onResume leaves the Cordova bridge and the activity title untouched.
     */
    var reloadOnResume = true
    private var loadStartTime: Long = 0
    /**
     * Moves from INITIALIZED to LOADING in onStart and then to LOADED in loadUrl. Only INITIALIZED
     * lets onStart load the page, and only LOADED lets pauseViewer save state.
     */
    private var loadState: Int = LOAD_STATE_INITIALIZED

    /**
     * One callback may be registered under several actions. The map is guarded because it is also
     * read and changed from removeIntentListener.
     */
    override fun addIntentListener(actions: Array<String>, callback: (Intent) -> Unit) {
        synchronized(intentListeners) {
            actions.forEach { action ->
                val listeners = intentListeners.getOrPut(action) { ArrayList() }
                listeners.add(callback)
            }
        }
    }
    /**
     * Removes one occurrence of the callback from every action list and drops actions whose lists
     * become empty. Keys are collected first and removed after the loop, because removing entries
     * while iterating the map would throw.
     */
    override fun removeIntentListener(callback: (Intent) -> Unit) {
        synchronized(intentListeners) {
            val toRemove = ArrayList<String>()
            for ((key, listeners) in intentListeners) {
                if (listeners.remove(callback) && listeners.isEmpty())
                    toRemove.add(key)
            }
            toRemove.forEach { k ->
                intentListeners.remove(k)
            }
        }
    }

    /**
     * Registered with the page as _ralralioNative. WebView calls these methods on a background
     * thread, so work on the search controller is passed to the fragment's coroutine scope.
     */
    private inner class RalralioPrivateJS(val user: String) : NonObfuscateable {

        @JavascriptInterface
        fun searchDone(resultCount: Int) {
            this@FormViewerFragment.launch {
                searchController?.let { controller ->
                    controller.resultCount = resultCount
                    controller.currentIndex = 0
                    controller.actionMode?.let {
                        controller.webView.loadUrl("javascript:ralralio.flashSearchResult(0)")
                        it.invalidate()
                    }
                }
            }
        }
        @JavascriptInterface
        fun getFormState(): String? {
            // State is stored per bundle and owner under the key FormState, and null is returned
            // when nothing has been saved.
            return Cotg.getInstance().getFilledFormData(bundleId, owner).getString("FormState", null)
        }
        @JavascriptInterface
        fun setFormState(data: String?) {
            // apply writes asynchronously. A null value removes the entry, because
            // SharedPreferences treats a null string that way.
            Cotg.getInstance().getFilledFormData(bundleId, owner).edit().putString("FormState", data).apply()
        }
        @JavascriptInterface
        fun submitForm(action: String, method: String, enctype: String, formDataJson: String, expectedResult: Int) {
            // The viewer is closed once the submission request call returns.
            this@FormViewerFragment.launch {
                FormSubmitter.requestSubmission(Cotg.getInstance(), bundleId, owner, user, docTitle, action, method, enctype, formDataJson, expectedResult)
                finishViewer()
            }
        }
    }

    /**
     * Null when the fragment is hosted by any other activity type, and callers then skip their
     * work.
     */
    private fun getFormActivity() = activity as? FormViewerActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A bundle id is taken only from a data Uri whose scheme is one of the custom schemes and
        // whose host is the open-form host. The owner and title come from extras of the same
        // Intent.
        arguments?.run {
            getParcelable<Intent>("intent")?.data?.run {
                if (scheme in Cotg.getInstance().customSchemes && host == Cotg.getInstance().customHostOpenForm) {
                    bundleId = lastPathSegment ?: ""
                    owner = getParcelable<Intent>("intent")?.getStringExtra("owner") ?: ""
                    docTitle = getParcelable<Intent>("intent")?.getStringExtra("title") ?: ""
                }
            }
        }
        // Without a bundle id the viewer closes at once, and webConsoleEnabled stays false.
        if (bundleId.isEmpty()) finishViewer()
        else {
            webConsoleEnabled = AppPrefs.get(Cotg.getInstance()).getBoolean(AutoDownloadSettings.PrefKeys.webviewConsoleKey, false)
        }
    }

    /**
     * When the back stack has entries, it pops only if this fragment is the current form viewer,
     * so a stale instance does not pop another form. Otherwise it finishes the activity and,
     * unless the activity is standalone, opens the library with CLEAR_TOP. It does nothing outside
     * FormViewerActivity.
     */
    private fun finishViewer() {
        val activity = getFormActivity()
        activity ?: return
        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            if (activity.findFormViewerFragment() == this) fm.popBackStack()
        } else {
            activity.finish()
            if (!activity.standalone) activity.startActivity(Intent(activity, LibraryActivity::class.java).also{ it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)})
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is created when the activity is not a BaseActivity or has no settings.
        val baseActivity = (activity as? BaseActivity) ?: return null
        val settings = baseActivity.settings ?: return null
        val view = inflater.inflate(R.layout.form_viewer_fragment, container, false)
        contentFrame = view.findViewById(R.id.content_frame)
        webView = view.findViewById(R.id.webview)
        val temp = tempFile
        // The cache is rooted at the bundle directory, and its remapUri is handed to the bridge to
        // rewrite resource URIs.
        val cache = HtmlResourceCache(temp)
        // The plugin factory creates a plugin only for the name CotgHost and returns null for
        // every other name.
        cordova = CordovaNative(this, webView, cache::remapUri, { name, cordova, _ ->
            if (name == "CotgHost") CotgHostPlugin(cordova, settings, bundleId) else null
        })
        webView.settings.let { st ->
            st.allowFileAccess = true
            st.loadWithOverviewMode = true
            st.useWideViewPort = true
            st.setSupportZoom(true)
            st.builtInZoomControls = true
            st.displayZoomControls = false
            // The interface carries the settings user, or an empty string when none is set.
            webView.addJavascriptInterface(RalralioPrivateJS(settings.user ?: ""), "_ralralioNative")
        }
        return view
    }

    override fun onDestroy() {
        // Clears the pending mark that onStart set for this bundle.
        if (bundleId.isNotEmpty()) Cotg.getInstance().pendingBundles.remove(bundleId)
        cordova?.onDestroy()
        lifecycleState = LIFECYCLE_DESTROYED
        super.onDestroy()
    }

    /**
     * Depends on bundleId and owner, so it points at the right directory only after onCreate.
     */
    override val tempFile: File get() = BookItem.bookDirectory(bundleId, owner)

    /**
     * The url argument is not loaded here. This marks the page loaded, which lets pauseViewer save
     * state, then asks the page to restore its saved state when ralralio is truthy.
     */
    override fun loadUrl(url: String) {
        loadState = LOAD_STATE_LOADED
        webView.evaluateJavascript("ralralio && ralralio.restoreState()", null)
    }

    /**
     * The bridge runs its coroutines in this fragment's own scope.
     */
    override val executor: CoroutineScope get() = this

    override fun getFileUri(file: File) = LocalFileProvider.UriFactory.uriFor(requireContext(), file)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.form_viewer_normal, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mitem_print -> {
                val activity = this.activity
                if (activity?.isFinishing == false) {
                    // For example, requests at uptime 5000 and 5600 print once, and a further
                    // request at 6000 prints again.
                    val now = SystemClock.uptimeMillis()
                    // Ignore repeated print requests within a second
                    if (now - lastPrintTime >= 1000) {
                        lastPrintTime = now
                        val printManager: PrintManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val adapter = webView.createPrintDocumentAdapter(docTitle)
                        printManager.print(docTitle, adapter, PrintAttributes.Builder().build())
                    }
                }
            }
            R.id.mitem_search -> startSearchMode()
            R.id.mitem_webconsole -> {
                getFormActivity()?.let { activity ->
                    val messages: Collection<String> = consoleMessages ?: emptyList()
                    val intent = Intent(activity, WebConsole::class.java)
                    intent.putExtra("messages", messages.toTypedArray())
                    activity.startActivity(intent)
                }
            }
            else -> return false
        }
        return true
    }

    internal fun startSearchMode(): Boolean {
        // Entering search mode locks the drawer closed and creates the search callback once,
        // reusing it later. The callback's end block restores NORMAL and unlocks the drawer unless
        // the activity is standalone.
        if (viewerMode != BookNavigator.ViewerMode.SEARCH) {
            (getFormActivity())?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            viewerMode = BookNavigator.ViewerMode.SEARCH
            val controller = searchController ?: FormSearchCallback(webView) {
                if (viewerMode == BookNavigator.ViewerMode.SEARCH) {
                    viewerMode = BookNavigator.ViewerMode.NORMAL
                    (getFormActivity())?.let { it.drawerLayout?.setDrawerLockMode(if (it.standalone) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED) }
                }
            }.also { searchController = it }
            // The mode is NORMAL here only if something, such as the end block, has already reset
            // it. When that happens and the action mode started, the mode becomes GENERIC_TOOL.
            if (getFormActivity()?.startSupportActionMode(ActionModeCallbackWrapper(controller, this)) != null && viewerMode == BookNavigator.ViewerMode.NORMAL) viewerMode = BookNavigator.ViewerMode.GENERIC_TOOL
        }
        // Returns true in every case, so the menu selection counts as handled.
        return true

    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        // The console item is only made visible here; otherwise it keeps the visibility set in the
        // menu resource.
        if (webConsoleEnabled) menu.findItem(R.id.mitem_webconsole).isVisible = true
    }

    /**
     * Throws when the fragment is not hosted by FormViewerActivity.
     */
    override val hostActivity: Activity get() = getFormActivity()!!

    override fun registerListener(handler: BackPressHandler) {
        handlers += handler
    }
    override fun unregisterListener(handler: BackPressHandler) {
        handlers -= handler
    }
    /**
     * Marks the viewer destroyed before it closes.
     */
    override fun reset() {
        lifecycleState = LIFECYCLE_DESTROYED
        finishViewer()
    }

    override fun attachView(view: ViewGroup) {
        // The view is added after the existing children, so it draws on top, filling the frame
        // below the toolbar.
        val offset = contentFrame.childCount
        contentFrame.addView(view, offset, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT).also{ it.addRule(RelativeLayout.BELOW, R.id.toolbar)})
    }

    override fun detachView(view: ViewGroup) {
        contentFrame.removeView(view)
    }

    override fun onPause() {
        // Only a resumed viewer is paused. In multi-window mode on Android N and later it stays
        // resumed here, and onStop pauses it instead.
        if (lifecycleState == LIFECYCLE_RESUMED) {
            // In multi-window mode the viewer stays active while visible
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInMultiWindowMode == true) Unit
            else pauseViewer()
        }
        super.onPause()
    }

    fun pauseViewer() {
        // Saving is asked for only once the page has reported loaded. The bridge is paused in
        // every case.
        if (bundleId.isNotEmpty()) {
            if (loadState == LOAD_STATE_LOADED)
                webView.evaluateJavascript("ralralio && ralralio.saveState()", null)
        }
        cordova?.onPause()
        lifecycleState = LIFECYCLE_PAUSED
    }

    override fun onResume() {
        super.onResume()
        if (reloadOnResume) resumeViewer()
        // The preference is read again on every resume, and the menu is rebuilt only when the
        // value changed, so onPrepareOptionsMenu runs again.
        val useConsole = AppPrefs.get(Cotg.getInstance()).getBoolean(AutoDownloadSettings.PrefKeys.webviewConsoleKey, false)
        if (webConsoleEnabled != useConsole) {
            webConsoleEnabled = useConsole
            requireActivity().invalidateOptionsMenu()
        }
    }

    fun resumeViewer() {
        // The bridge is resumed only when coming back from PAUSED. The first resume, from 0, just
        // records RESUMED.
        if (lifecycleState == LIFECYCLE_PAUSED) {
            cordova?.onResume()
        }
        lifecycleState = LIFECYCLE_RESUMED
        activity?.run {
            title = HashtagParser.stripHashtag(docTitle)
        }
    }

    override fun onStart() {
        super.onStart()
        // The page loads once per fragment instance, because loadState leaves INITIALIZED here and
        // later starts skip this block.
        if (bundleId.isNotEmpty() && loadState == LOAD_STATE_INITIALIZED) {
            loadStartTime = SystemClock.uptimeMillis()
            loadState = LOAD_STATE_LOADING
            Cotg.getInstance().pendingBundles[bundleId] = true
            val book = BookItem.bookFile(3, bundleId, owner)
            webView.loadUrl(Uri.fromFile(book).toString())
        }
    }

    override fun onStop() {
        if (lifecycleState == LIFECYCLE_RESUMED) {
            pauseViewer()
        }
        // Copies are taken so the coroutine uses the values as they were at stop time.
        val bundleId = this.bundleId
        val owner = this.owner
        // The bundle is marked installed only after at least 3000 ms since the load started. For
        // example, a load at 10000 followed by a stop at 12500 is skipped, while a stop at 13000
        // marks it.
        if (bundleId.isNotEmpty() && SystemClock.uptimeMillis() - loadStartTime >= 3000)
            launch(Dispatchers.IO + CoroutineName("FormViewerFragment")) {
                ContentHelper.markInstalled(bundleId, owner)
            }
        super.onStop()
    }

    override fun onConsoleMessage(message: ConsoleMessage) {
        val msg = message.message()
        if (msg != null) {
            // Messages are kept only when collection is enabled and the host is
            // FormViewerActivity. The toast shows for the first message only, and each line is
            // broadcast locally as NewMessage.WebConsole so an open console can append it.
            consoleMessages?.run {
                getFormActivity()?.let { activity ->
                    if (isEmpty()) Toast.makeText(activity, "There are messages sent to console, you can open Web Console in menu to see them.", Toast.LENGTH_SHORT).show()
                    val line = String.format(Locale.US, "%s in %s, line %d: %s", message.messageLevel().toString(), message.sourceId(), message.lineNumber(), message.message())
                    add(line)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("NewMessage.WebConsole").also { intent ->
                        intent.putExtra("message", line)
                    })
                }
            }
            String.format("%s: Line %d : %s", message.sourceId(), message.lineNumber(), message.message())
        }
    }

    override suspend fun startActivityForResult(intent: Intent): Pair<Int, Intent?> {
        // Returns RESULT_CANCELED with no data when there is no form activity or the activity
        // returns no result.
        val activity = getFormActivity() ?: return Activity.RESULT_CANCELED to null
        return activity.startActivityForResult(intent) ?: (Activity.RESULT_CANCELED to null)
    }

    override suspend fun checkPermissions(array: Array<String>, requestPermissions: Boolean, dialogTitle: Int): Array<String> {
        val activity = getFormActivity() ?: return emptyArray()
        // Returns an empty array when there is no form activity; otherwise the activity's answer
        // is copied into a new array.
        return arrayOf(*activity.requestPermissions(array, requestPermissions, activity, dialogTitle))
    }

    /**
     * A page request to exit the app only closes this viewer.
     */
    override fun exitApp() = finishViewer()

    companion object {
        // Values of loadState, in the order a page passes through them.
        private const val LOAD_STATE_INITIALIZED = 0
        private const val LOAD_STATE_LOADING = 1
        private const val LOAD_STATE_LOADED = 2

        // Values stored in lifecycleState.
        const val LIFECYCLE_RESUMED = 1
        const val LIFECYCLE_PAUSED = 2
        private const val LIFECYCLE_DESTROYED = 3
    }
}
