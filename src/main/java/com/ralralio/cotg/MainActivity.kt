/*
 * Base activity for screens that share a navigation drawer, a toolbar and session checks.
 * setupToolbarAndDrawer builds the toolbar and drawer once. Each drawer entry carries a section
 * name in its tag, which openSection turns into a screen change or into reopening the last book.
 * The activity reacts to broadcast actions, checks the session again when it comes back from a
 * pause, reports online status at most every 15 minutes, and refreshes a cached store banner at
 * most daily. Companion state (the download digest and the report timer) is shared by every
 * instance, so moving between screens does not repeat the snackbar or the status report.
 */
package com.ralralio.cotg

import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import com.ralralio.cotg.library.LibraryActivity
import com.ralralio.cotg.library.TemplatesActivity
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.remote.LoginManager
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.BookItemDetails
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.store.DepotActivity
import com.ralralio.cotg.store.PendingDownloadActivity
import com.ralralio.utility.LocalisationHelper
import com.ralralio.utility.copyContentTo
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.BitmapUtils
import app.util.ConnectionConfig
import app.util.DialogUtils
import app.util.LogExceptionHandler
import app.util.ImageUtils
import app.util.getUserString
import app.common.exceptionReporter
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses are expected to call setupToolbarAndDrawer after setting their layout, because the
 * drawer, toggle and toolbar fields stay null until then and most methods here tolerate that null.
 */
abstract class MainActivity : BaseActivity() {
    final override var toolbar: Toolbar? = null
        private set
    var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Read from the "standalone" intent extra; when true the drawer is locked closed, its
     * indicator is hidden, and back presses skip the press-again-to-exit step.
     */
    var standalone = false
    /**
     * Set before openLastOpenedBook is launched and cleared in its finally block, so repeated
     * "viewer" taps start at most one lookup at a time.
     */
    private var openingLastBook = false
    /**
     * Set in onPause and consumed in onResume, so the first resume after creation does not repeat
     * the session check.
     */
    private var paused = false
    /**
     * True during the three-second window after a first back press on the task root.
     */
    private var backPressedOnce = false

    companion object {
        private const val LOG_TAG = "MainActivity"

        /**
         * SHA-1 digest of the last pending-download set announced by a snackbar, or null when that
         * set was empty; kept in the companion so every screen compares against the same value.
         */
        var lastDownloadsDigest: String? = null
        /**
         * Elapsed-realtime timestamp of the last online-status report; 0 means no report has been
         * made in this process.
         */
        private val lastOnlineReportMillis = AtomicLong(0)
        private var lastReportedUser = ""

        /**
         * Builds a cache file name from the profile and the drawer width, so a different server,
         * depot or screen density gets its own banner file. For example, depot "main" with a
         * 280-pixel drawer gives "_store-<url hash>-main-iconurl-280". A null url is hashed as an
         * empty string.
         */
        fun cacheFileFor(profile: ConnectionConfig): File {
            val context = Cotg.getInstance()
            val res = context.resources
            val bannerSize = res.getDimensionPixelSize(R.dimen.nav_drawer_width)

            val parts = listOf(
                    "_store",
                    (profile.url ?: "").hashCode().toString(),
                    profile.depot ?: "",
                    "iconurl",
                    bannerSize.toString()
            )

            val name = parts.joinToString("-")
            return File(context.cacheDir, name)
        }
    }

    /**
     * Confirmation dialog shown from the drawer's logout entry; only the positive button logs out.
     */
    class LogoutAlertDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The activity is required to build the dialog, so a detached fragment fails here
            // rather than later.
            val act = activity ?: throw Exception("Fragment has been detached")
            val message = act.getString(R.string.logout_confirm_msg)
            return DialogUtils.buildMessageDialog(act, message, act.getString(R.string.nav_logout)) {
                builder.setPositiveButton(R.string.log_out) { _, _ -> Cotg.getInstance().logout(act, true) }
                builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
            }.builder.create()
        }
    }

    /**
     * Called from setupToolbarAndDrawer and again from recreateToolbar for each new toolbar;
     * subclasses can override it to customise the toggle.
     */
    open fun createDrawerToggle(drawerLayout: DrawerLayout, toolbar: Toolbar?): ActionBarDrawerToggle {
        return ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0)
    }

    /**
     * Returns true when the session may go on. With forRepo it reads the stored ConnectionConfig
     * instead of the activity's settings. An expired session logs out and finishes; a missing user
     * opens the login screen. Callers must stop their work on false.
     */
    fun requireValidSession(forRepo: Boolean): Boolean {
        val cfg = if (forRepo) ConnectionConfig.load() else settings

        val valid = cfg.user != null

        if (valid) {
            // An exp of 0 or less means no expiry, so only a positive timestamp in the past counts
            // as expired.
            if (cfg.exp > 0 && cfg.exp < System.currentTimeMillis()) {
                Cotg.getInstance().logout(this, false)
                finish()
                return false
            }
            return true
        }

        val intent = Intent(this, LoginScreen::class.java)
        // These flags clear the whole task, so the login screen is left as the only activity and
        // back cannot return to a screen that needs a session.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
        return false
    }

    final override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Brings the drawer indicator in line with the drawer's open state once the view hierarchy
        // has been restored.
        drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The toolbar is rebuilt before super so the new toolbar is set as the action bar before
        // the configuration change is passed on; the banner is reloaded afterwards because the
        // drawer width, and with it the cache file name, may change.
        recreateToolbar()
        super.onConfigurationChanged(newConfig)

        drawerToggle?.onConfigurationChanged(newConfig)
        updateStoreBanner()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        standalone = intent.getBooleanExtra("standalone", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = false
        val toggle = drawerToggle
        // Only the home button is passed to the toggle, and only while its indicator is showing;
        // in standalone mode the indicator is off, so home falls through to super.
        if (toggle != null && item.itemId == android.R.id.home && toggle.isDrawerIndicatorEnabled) {
            ret = toggle.onOptionsItemSelected(item)
        }

        // Returns true if either the toggle or the superclass handled the item.
        if (!ret && !super.onOptionsItemSelected(item)) {
            return false
        }

        return true
    }

    override fun onBackPressed() {
        val layout = drawerLayout
        // Back is handled in order: an open drawer is closed first, then the exit prompt, then the
        // default behaviour.
        if (layout != null && layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawers()
        } else if (!standalone && isTaskRoot && !backPressedOnce) {
            // A second press within three seconds leaves the app.
            backPressedOnce = true
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show()
            // Clears the flag after three seconds, so a second press after that shows the toast
            // again instead of leaving.
            launch {
                delay(3000)
                backPressedOnce = false
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)

        // Unknown actions are ignored; only the actions added in registerActions are expected to
        // arrive here.
        when (intent.action) {
            "On.NetworkStatus" -> onNetworkStatusChanged(true)
            "Off.NetworkStatus" -> onNetworkStatusChanged(false)
            "NewDownload.PushNotif" -> {
                // A push about a new download triggers a manual-mode check; errors are logged
                // through LogExceptionHandler instead of crashing the activity.
                launch(LogExceptionHandler(LOG_TAG)) {
                    val pending = Cotg.getInstance().downloadChecker.checkPendingDownloadsManualMode(settings)
                    onPendingDownloadsChecked(pending)
                }
            }

            "CountChanged.Download" -> {
                // A missing count is read as 0, which hides the downloads entry.
                val count = intent.getIntExtra("count", 0)
                updateDownloadsBadge(count)
            }
            "LogoutRequested.LoginManager" -> Cotg.getInstance().logout(this, false)

            "BookInstalled.Library" -> updateTemplatesEntry()
        }
    }

    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        filter.addAction("On.NetworkStatus")
        filter.addAction("Off.NetworkStatus")
        filter.addAction("NewDownload.PushNotif")
        filter.addAction("CountChanged.Download")
        filter.addAction("BookInstalled.Library")

        // When auto-open is suppressed the logout request action is never registered, so such a
        // screen is not logged out by that broadcast.
        if (!shouldSuppressAutoOpen()) {
            filter.addAction("LogoutRequested.LoginManager")
        }
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    open fun onNetworkStatusChanged(available: Boolean) {}

    final override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        // Every support action mode is wrapped, so the drawer lock is applied whatever callback a
        // subclass passes.
        return super.startSupportActionMode(ActionModeCallbackWrapper(callback, this))
    }

    // Keeps the drawer locked while an action mode is shown.
    class ActionModeCallbackWrapper(private val callback: ActionMode.Callback, private val activity: MainActivity) :
            ActionMode.Callback {

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return callback.onActionItemClicked(mode, item)
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
            // In DrawerLayout, lock mode 1 is LOCK_MODE_LOCKED_CLOSED, so the drawer cannot be
            // swiped open while the action mode is shown.
            activity.drawerLayout?.setDrawerLockMode(1);
            return callback.onCreateActionMode(mode, menu)
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Restores the lock to match setupToolbarAndDrawer: locked closed (1) for standalone
            // screens, unlocked (0) otherwise.
            activity.drawerLayout?.setDrawerLockMode(if (activity.standalone) 1 else 0);
            callback.onDestroyActionMode(mode)
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return callback.onPrepareActionMode(mode, menu)
        }
    }

    override fun onResume() {
        super.onResume()

        // paused is read and cleared before any early return, so a failed session check does not
        // leave it set.
        val isResuming = paused
        paused = false

        // The session is only checked again when coming back from a pause.
        if (isResuming && !shouldSuppressAutoOpen()) {
            if (!requireValidSession(true)) {
                return;
            }
        }

        // Pending operation logs are flushed and scheduled logouts are checked on each resume,
        // including the first one.
        launch {
            val profile = settings
            OperationLogs.flush(profile)
            LoginManager.checkAndApplyLogoutSchedules(profile, false)
        }

        val localService = settings.user
        if (localService != null) {
            val now = SystemClock.elapsedRealtime()
            val lastCheck = lastOnlineReportMillis.get()
            // Reports when no report has been made yet, when more than 15 minutes (900000 ms) have
            // passed, or when the user has changed. For example, a report at t=1000000 ms is
            // skipped on a resume at t=1500000 and sent on one at t=1950000.
            if (lastCheck == 0L || (now - lastCheck) > 15 * 60 * 1000 || lastReportedUser != localService) {
                lastOnlineReportMillis.set(now)
                lastReportedUser = localService
                launch(Dispatchers.IO) {
                    try {
                        // If this call fails, the timestamp is moved back by 14 minutes, but only
                        // if no other resume has replaced it meanwhile; a resume at least one
                        // minute later will then try again.
                        Apollo(settings).call("updateStatus", emptyList(), false)
                    } catch (e: Throwable) {
                        // Let the next resume retry after one minute.
                        lastOnlineReportMillis.compareAndSet(now, now - 15 * 60 * 1000 + 60 * 1000)
                    }
                }
            }
        }

        updateTemplatesEntry()

        // Sets the badge from the checker's current list at once, without waiting for the network
        // check started in onStart.
        updateDownloadsBadge(Cotg.getInstance().downloadChecker.pendingDownloads.toList().size)
    }

    override fun onStart() {
        super.onStart()
        val prefs = AppPrefs.get(this)
        // The flag is saved only after the drawer has opened, so if the activity goes away within
        // the 500 ms delay the drawer is shown on the next start.
        if (!prefs.getBoolean("HadDrawer", false)) {
            // Show the drawer once, on the first start.
            launch {
                delay(500)
                drawerLayout?.openDrawer(GravityCompat.START)
                AppPrefs.putBoolean(AppPrefs.get(this@MainActivity), "HadDrawer", true)
            }
        }

        // Runs on every start, after any first-start drawer opening has been scheduled.
        startPendingDownloadCheck()
    }

    override fun onPause() {
        super.onPause()
        // Marks that the next onResume is a return, which turns on the session check there.
        paused = true
    }

    fun updateStoreBanner() {
        // Shows the cached banner, or the default one when no cache exists. A fetch may then
        // replace it, so the image can change twice.
        val target = cacheFileFor(settings)
        if (target.exists()) {
            launch(LogExceptionHandler(LOG_TAG)) {
                val bitmap = withContext(Dispatchers.IO) {
                    BitmapFactory.decodeFile(target.absolutePath)
                }
                if (bitmap != null) {
                    findViewById<ImageView?>(R.id.store_small_banner)?.setImageBitmap(bitmap)
                }
            }
        } else {
            findViewById<ImageView?>(R.id.store_small_banner)?.setImageResource(R.drawable.default_banner)
        }

        // File.lastModified returns 0 for a missing file, so a missing banner always counts as
        // older than 24 hours and is fetched whenever a server url is set.
        if (target.lastModified() + 24 * 60 * 60 * 1000 < System.currentTimeMillis() && settings.url != null) {
            launch(LogExceptionHandler(LOG_TAG)) {
                val bitmap = withContext(Dispatchers.IO) {
                    fetchStoreBitmap(target)
                }
                if (bitmap != null) {
                    findViewById<ImageView?>(R.id.store_small_banner)?.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher from updateStoreBanner. It returns the bitmap to show and writes
     * it to target, or returns null and leaves target untouched.
     */
    private suspend fun fetchStoreBitmap(target: File): Bitmap? {
        val response = Apollo(settings).fetchStoreInfo()
        val source = response["iconurl"] as? String

        // Without an icon url the default drawable is saved as PNG to the cache file, so the daily
        // age check starts from now.
        if (source == null || source.isEmpty()) {
            val fd = ResourcesCompat.getDrawable(resources, R.drawable.default_banner, null)
            if (fd is BitmapDrawable) {
                BitmapUtils.savePng(fd.bitmap, target)
                return fd.bitmap
            }
            return null
        } else {
            // Download into a separate file, shrink it to the drawer width, then put it in place of the cached banner.
            val newTarget = File(target.parentFile, "new-${target.name}")
            // Uri.encode leaves the listed characters as they are, so a url that is already formed
            // keeps its separators and existing percent escapes.
            val uri = Uri.parse(Uri.encode(source, "@#&=+,:?/%"))
            copyContentTo(this, uri, newTarget)

            val res = resources
            val bannerSize = res.getDimensionPixelSize(R.dimen.nav_drawer_width)

            try {
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(newTarget.absolutePath, opts)
                // Only the bounds are decoded first, so the full image is never loaded just to
                // learn its size.
                val ratioSize = ImageUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, bannerSize, Integer.MAX_VALUE)
                if (ratioSize > 1) {
                    // Integer division gives the sampled width. For example, a 300-pixel drawer
                    // with a 1200-pixel image and a sample size of 2 gives 1200 / 2 = 600 and a
                    // scale of 0.5.
                    val scale = bannerSize.toFloat() / (opts.outWidth / ratioSize)

                    opts.inJustDecodeBounds = false
                    opts.inSampleSize = ratioSize
                    opts.inScaled = false
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888

                    val scaledBitmap = BitmapFactory.decodeFile(newTarget.absolutePath, opts)
                    if (scaledBitmap != null) {
                        val m = Matrix()
                        m.postScale(scale, scale)
                        val actual = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, m, true)
                        // createBitmap may return its source unchanged, so the source is recycled
                        // only when a new bitmap was made.
                        if (scaledBitmap != actual) {
                            scaledBitmap.recycle()
                        }
                        if (actual != null) {
                            BitmapUtils.saveJpeg(actual, newTarget, 95)
                            actual.recycle()
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other failure only logs and
                // leaves the downloaded file unscaled.
                throw e
            } catch (t: Throwable) {
                Log.w(LOG_TAG, t.message ?: t.javaClass.name)
            }

            // The cached banner is replaced only when the new file decodes, so a broken download
            // keeps the old one.
            val b = BitmapFactory.decodeFile(newTarget.absolutePath)
            if (b != null) {
                newTarget.copyTo(target, true)
                return b
            }
        }
        return null
    }

    /**
     * Manual check from the user; it reports no connection, errors and results on screen rather
     * than logging them.
     */
    suspend fun handleUserRequestCheckDownloads() {
        if (!Cotg.getInstance().isOnline()) {
            Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val pending = Cotg.getInstance().downloadChecker.requestDownloadCheckAndDownload(this, settings, true)
            // The snackbar is shown only if the screen is still in front and something is pending.
            if (isResumed && pending.isNotEmpty()) {
                Snackbar.make(findViewById(android.R.id.content), R.string.got_pending_downloads, Snackbar.LENGTH_LONG).apply {
                    setAction(R.string.show) { openSection("downloads") }
                    show()
                }
            }
        } catch (e: CancellationException) {
            // Cancelled checks are dropped silently.
        } catch (e: Throwable) {
            // Failures are shown as a toast with the exception message.
            Toast.makeText(this, e.localizedMessage ?: "Unknown error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Safe to call more than once: the drawer, the toggle and the click handlers are set up only
     * on the first call, while the toolbar and banner are refreshed every time.
     */
    open fun setupToolbarAndDrawer() {
        val tb = findViewById<Toolbar?>(R.id.toolbar)
        toolbar = tb

        setSupportActionBar(tb)

        // Guards against adding a second drawer listener and second set of click handlers on later
        // calls.
        if (drawerLayout == null) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            val drawerToggle = createDrawerToggle(drawerLayout, tb)
            drawerLayout.addDrawerListener(drawerToggle)

            this.drawerToggle = drawerToggle

            // Let the drawer close before switching screens.
            val listener = View.OnClickListener { v ->
                drawerLayout.closeDrawers()
                // The tag set in the loop below is the section name passed to openSection, so each
                // entry with a listener must have a String tag.
                val actName = v.tag as String
                launch {
                    delay(200)
                    openSection(actName)
                }
            }

            val drawerContents = findViewById<View>(R.id.left_drawer)
            // Each pair links a drawer view id to the section name that openSection understands.
            for ((id, act) in arrayOf(R.id.viewer to "viewer", R.id.library to "library", R.id.templates to "templates", R.id.repository to "depot", R.id.downloads to "downloads", R.id.settings to "settings", R.id.about to "about")) {
                drawerContents.findViewById<View>(id).apply {
                    tag = act; setOnClickListener(listener)
                }
            }

            drawerContents.findViewById<View>(R.id.help).apply {
                setOnClickListener {
                    drawerLayout.closeDrawers()
                    launch {
                        try {
                            // Resolving the localized help url runs inside the coroutine, and any
                            // failure apart from cancellation is only logged.
                            val url = LocalisationHelper.getLocalizedUrl(getString(R.string.online_help_url))
                            startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            Log.w(LOG_TAG, e.message ?: e.javaClass.name)
                        }
                    }
                }
            }
            drawerContents.findViewById<View>(R.id.logout).apply {
                // Shows the signed-in user from settings; it is set only once, during the first
                // setup.
                findViewById<TextView>(R.id.connected_as).text = settings.user
                setOnClickListener {
                    drawerLayout.closeDrawers()
                    LogoutAlertDialog().show(supportFragmentManager, null)
                }
            }

            // Assigned last, so the guard above sees null until all handlers are in place.
            this.drawerLayout = drawerLayout
        }

        updateStoreBanner()

        // Standalone screens lock the drawer closed and hide its indicator, and the action-mode
        // wrapper restores the same lock.
        if (standalone) {
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerToggle?.let { toggle ->
                if (toggle.isDrawerIndicatorEnabled) {
                    toggle.isDrawerIndicatorEnabled = false
                }
            }
        }
    }

    open fun onPendingDownloadsChecked(pending: List<BookItem>) {
            // Results that arrive while the screen is not resumed are dropped without touching the
            // shared digest.
            if (!isResumed) {
                return
            }
            // An empty list gives a null digest. This resets the shared value, so the same
            // downloads showing up again later are announced again.
            val digest = if (pending.isNotEmpty()) {
                // Digest of the sorted bundle ids, so the snackbar only shows when the set changes
                val hasher = MessageDigest.getInstance("SHA-1")
                // Ids are sorted before hashing, so lists ["b","a"] and ["a","b"] give the same
                // digest and do not trigger a second snackbar.
                pending.map { it.bundleId }.sorted().map { it.toByteArray() }.forEach { hasher.update(it) }
                Base64.encodeToString(hasher.digest(), Base64.NO_WRAP)
            } else {
                null
            }
            // The snackbar shows only when the set has changed and is not empty.
            if (digest != lastDownloadsDigest) {
                lastDownloadsDigest = digest
                digest?.let {
                    Snackbar.make(findViewById(android.R.id.content), R.string.got_pending_downloads, Snackbar.LENGTH_LONG).apply {
                        setAction(R.string.show) { openSection("downloads") }
                        show()
                    }
                }
            }
    }

    /**
     * Called only through openSection, which has already set openingLastBook; the finally block
     * clears it on success, failure and cancellation alike.
     */
    private suspend fun openLastOpenedBook(bundleId: String) {
        try {
            // Fall back to the most recently viewed item when the saved one is not installed.
            val userId = settings.user ?: ""
            var bd: BookItem? = withContext(Dispatchers.IO) {
                ContentHelper.findBookItemByBundle(bundleId, userId)
            }
            // The saved bundle counts as found only if its installed value is non-null; otherwise
            // the one most recently viewed row is read, ordered by LastViewed.
            if (bd?.installed == null) {
                bd = withContext(Dispatchers.IO) {
                    try {
                        // Query errors are reported and turned into null, so nothing opens instead
                        // of the activity failing.
                        val table = ContentHelper.buildSourceQuery(userId, inner = true, withExpire = true)
                        val cursor = ContentHelper.DatabaseHelper.readableDatabase
                                .query(table, BookItemDetails.extraColumns, null, null, null, null, "LastViewed DESC", "1")
                        cursor?.use { if (it.moveToFirst()) BookItemDetails(it) else null }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        exceptionReporter?.invoke(e)
                        Log.w("ContentHelper", e.message ?: e.javaClass.name)
                        null
                    }
                }
            }
            // If neither lookup finds an installed item, the tap does nothing.
            if (bd?.installed != null) {
                Cotg.getInstance().openBook(bd, this@MainActivity, userId)
            }
        } finally {
            openingLastBook = false
        }
    }

    open fun recreateToolbar() {
        // Inflate a new toolbar in place of the current one, keeping its title, subtitle and id.
        val tb = toolbar
        if (tb != null) {
            val title = tb.title
            val subTitle = tb.subtitle
            // The new toolbar goes at the same index in the same parent, so the layout order stays
            // the same.
            val parent = tb.parent as ViewGroup
            val toolbarPosition = parent.indexOfChild(tb)
            val toolbarId = tb.id

            // The old view is removed before the new one is added at the same index, so the index
            // refers to the same slot.
            parent.removeViewAt(toolbarPosition)

            LayoutInflater.from(this).inflate(R.layout.toolbar_default, parent, false).let { v ->
                val newTb = v as Toolbar
                newTb.id = toolbarId
                parent.addView(newTb, toolbarPosition)
                setSupportActionBar(newTb)

                newTb.title = title
                newTb.subtitle = subTitle
                // The old toggle is detached from the drawer before a new one is bound to the new
                // toolbar; without this the drawer would still call the old toggle.
                drawerLayout?.let { drawerLayout ->
                    drawerToggle?.let { drawerLayout.removeDrawerListener(it) }
                    // The indicator is turned off again for standalone screens, because a new
                    // toggle starts with it on.
                    val toggle = createDrawerToggle(drawerLayout, newTb)
                    if (standalone) {
                        toggle.isDrawerIndicatorEnabled = false
                    }
                    drawerLayout.addDrawerListener(toggle)
                    toggle.syncState()
                    drawerToggle = toggle
                }

                // The menu is rebuilt against the new action bar before the toolbar field is
                // updated.
                invalidateOptionsMenu()
                toolbar = newTb
            }

        }
    }

    /**
     * The downloads entry is hidden when nothing is pending and shown otherwise; a missing drawer
     * makes this do nothing.
     */
    open fun updateDownloadsBadge(count: Int) {
        val drawerContents = findViewById<View?>(R.id.left_drawer)
        val downloads = drawerContents?.findViewById<View?>(R.id.downloads)
        downloads?.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * A flags value of 0 starts the activity with the intent's default flags.
     */
    fun startActivityWithFlags(clazz: Class<out MainActivity>, flags: Int) {
        val intent = Intent(this, clazz)
        if (flags != 0) {
            intent.addFlags(flags)
        }
        startActivity(intent)
    }

    // Shows the templates entry only when the user has at least one template.
    private fun updateTemplatesEntry() {
        // Runs on every resume and after each installed book, reading the table on the IO
        // dispatcher.
        launch {
            val user = settings.user ?: ""
            val hasTemplate = withContext(Dispatchers.IO) {
                val count: Int? = try {
                    // Counts rows whose DocType is "1"; a failure or null cursor counts as zero
                    // and hides the entry.
                    val table = ContentHelper.buildSourceQuery(user, inner = true, withExpire = true)
                    val cursor = ContentHelper.DatabaseHelper.readableDatabase
                            .query(table, null, "DocType = ?", arrayOf("1"), null, null, null)
                    cursor?.use { it.count }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    exceptionReporter?.invoke(e)
                    Log.w("ContentHelper", e.message ?: e.javaClass.name)
                    null
                }
                (count ?: 0) > 0
            }
            // Hides the templates entry when the count is zero.
            findViewById<View?>(R.id.left_drawer)?.findViewById<View?>(R.id.templates)?.visibility =
                    if (hasTemplate) View.VISIBLE else View.GONE
        }
    }


    /**
     * Maps the section names used as drawer tags to actions; an unknown name does nothing.
     */
    open fun openSection(actName: String) {
        when (actName) {
            "viewer" -> {
                // "viewer" does not start a screen itself; it reopens the user's last viewed
                // document, if one is saved, and a second tap while that runs is ignored.
                if (!openingLastBook) {
                    val prefs = AppPrefs.get(this)
                    val locator = getUserString(prefs, settings.user, "LastDocViewed.library", null)
                    // With no saved locator the tap does nothing.
                    if (!locator.isNullOrEmpty()) {
                        openingLastBook = true
                        launch {
                            openLastOpenedBook(locator)
                        }
                    }
                }
            }
            "depot" -> startActivityWithFlags(DepotActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP)

            "library" -> startActivityWithFlags(LibraryActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP)
            "templates" -> startActivityWithFlags(TemplatesActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP)
            "downloads" -> startActivityWithFlags(PendingDownloadActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP)
            "settings" -> startActivityWithFlags(SettingsActivity::class.java, 0)
            "about" -> startActivityWithFlags(AboutActivity::class.java, 0)
        }
    }

    /**
     * Automatic check started from onStart; its result goes through onPendingDownloadsChecked, so
     * it shows a snackbar only when the pending set has changed.
     */
    open fun startPendingDownloadCheck() {
        launch(LogExceptionHandler(LOG_TAG)) {
            // Delays the check by half a second after start.
            delay(500L)

            val pending = Cotg.getInstance().downloadChecker.requestDownloadCheckAndDownload(this@MainActivity, settings, false)

            onPendingDownloadsChecked(pending)
        }
    }

}
