package com.ralralio.cotg

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.ui.BetaServerListener
import app.ui.DebugPasswordListener
import app.ui.DevServerListener
import app.ui.HideKeyboardListener
import app.ui.NetworkMonitor
import app.ui.ProdServerListener
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.remote.AutoLogoutService
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.DocumentInstaller
import com.ralralio.cotg.viewer.FormViewerActivity
import com.ralralio.cotg.store.PendingDownloadChecker
import com.ralralio.cotg.repository.RepoHelper
import app.util.AppPrefs
import app.util.ConnectionConfig
import app.util.putUserString
import com.ralralio.cotg.library.LibraryService
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.coroutines.resume

/**
 * The Application: the app-wide state (network sessions, debug level, open documents) and the
 * entry points shared by the screens (viewer intents, logout, server mode).
 */
class Cotg : Application() {

    /** The networks that are up, the default one first (kept by app.ui.NetworkMonitor). */
    val activeSessions: MutableList<Network> = ArrayList()

    val connManager: ConnectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }

    /** Bundles whose viewer is open: the library leaves them alone. */
    val pendingBundles: MutableMap<String, Boolean> = HashMap()

    /** The server's pending downloads; it listens to the network and to the download jobs. */
    lateinit var downloadChecker: PendingDownloadChecker
        private set

    /** Single thread for the operation log notifications. */
    val dispatcher: ExecutorCoroutineDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }

    /** Custom URL schemes of the app's links, as in the manifest's intent filters. */
    val customSchemes: Collection<String> = listOf("cotg")
    val customHostOpenForm = "openform"
    val schemes: Collection<String> get() = customSchemes
    val hostViewForm = "viewform"

    var debugLevel = 0
        private set
    val userType: Int get() = debugLevel
    /** Debug mode: the server is asked for verbose errors. */
    val isReady: Boolean get() = debugLevel >= 6
    var secretModeEnabled = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        debugLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt("DebugLevel", 0)
        NotificationCenter.createChannels(this)
        val notifFilter = IntentFilter("Ralralio.NotifCleared").apply { addAction(Intent.ACTION_LOCALE_CHANGED) }
        ContextCompat.registerReceiver(this, NotificationCenter, notifFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        downloadChecker = PendingDownloadChecker(LocalBroadcastManager.getInstance(this))
        connManager.registerDefaultNetworkCallback(NetworkMonitor(this))
        // Logout schedules and session expiry are applied in the background.
        getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(AutoLogoutService.JOB_ID, ComponentName(this, AutoLogoutService::class.java))
                .setPeriodic(15 * 60 * 1000L)
                .build()
        )
    }

    fun hasActiveSessions(): Boolean = activeSessions.isNotEmpty()

    /** Forgets the login, cancels the user's background jobs (not the auto-logout one) and opens the login screen (the launcher's). */
    fun logout(ctx: Context?, userAction: Boolean) {
        val old = ConnectionConfig.load()
        ConnectionConfig.save(ConnectionConfig())
        MessageReceiverService.optOutFromNotification(this, old)
        OperationLogs.logSuccessNow(if (userAction) LogSource.USER_ACTION else LogSource.SCHEDULED, LogAction.LOGOUT,
            old.user ?: "", old.user ?: "")
        getSystemService(JobScheduler::class.java)?.run {
            allPendingJobs.filter { it.id != AutoLogoutService.JOB_ID }.forEach { cancel(it.id) }
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            (ctx ?: this).startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    fun isOnline(): Boolean = hasActiveSessions()

    fun updateDebugLevel(level: Int, persist: Boolean) {
        debugLevel = level
        if (persist) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("DebugLevel", level).apply()
        }
    }

    /** The saved state of one user's filled form. */
    fun getFilledFormData(bundleId: String, owner: String): SharedPreferences =
        getSharedPreferences("FormData_${owner.hashCode()}_${bundleId.hashCode()}", Context.MODE_PRIVATE)

    fun isTwoPaneLayout(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /** Switches the server mode ("prod", "beta" or "dev") that the login uses; true when it changed. */
    fun changeServerMode(activity: Activity, mode: String): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getString("serverMode", "prod") == mode) return false
        prefs.edit().putString("serverMode", mode).apply()
        Toast.makeText(activity, mode, Toast.LENGTH_SHORT).show()
        return true
    }

    /** The developer settings follow the preferences: the WebView console makes the forms debuggable. */
    fun applyDebugSettings(prefs: SharedPreferences) {
        WebView.setWebContentsDebuggingEnabled(prefs.getBoolean(getString(R.string.prefkey_webview_console), false))
    }

    fun showHiddenSettings(activity: Activity) {
        activity.startActivity(Intent().setClassName(activity, "com.ralralio.cotg.SettingsActivity").putExtra("hidden", true))
    }

    fun showHiddenInfo(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        AlertDialog.Builder(activity)
            .setMessage("serverMode: ${prefs.getString("serverMode", "prod")}\ndebugLevel: $debugLevel\nnetworks: ${activeSessions.size}")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The screen that takes the secret commands (the login screen). */
    interface ActivityHost {
        val loginScreen: BaseActivity
        fun onSecretCommandConsumed()
        fun onServerModeChanged()
        val canChangeServer: Boolean
    }

    /**
     * The secret command: a touch held for [SECRET_HOLD_MS] while the host allows it opens the
     * hidden menu: server mode (prod, beta, dev) or the debug password prompt.
     */
    inner class SecretCommandTouchListener(private val host: ActivityHost) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.actionMasked != MotionEvent.ACTION_UP || event.eventTime - event.downTime < SECRET_HOLD_MS
                || !host.canChangeServer) return false
            val activity = host.loginScreen
            val modes = arrayOf(
                ProdServerListener(this@Cotg, activity, host::onServerModeChanged),
                BetaServerListener(this@Cotg, activity, host::onServerModeChanged),
                DevServerListener(this@Cotg, activity, host::onServerModeChanged)
            )
            AlertDialog.Builder(activity)
                .setItems(arrayOf("prod", "beta", "dev", "password")) { dialog, which ->
                    if (which < modes.size) modes[which].onClick(dialog, which) else showPasswordPrompt(activity)
                }
                .show()
            host.onSecretCommandConsumed()
            return true
        }
    }

    private fun showPasswordPrompt(activity: BaseActivity) {
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        AlertDialog.Builder(activity)
            .setView(input)
            .setPositiveButton(android.R.string.ok, DebugPasswordListener(input, this, activity))
            .setOnDismissListener(HideKeyboardListener(activity, input))
            .show()
    }

    /**
     * Installs the document when it is not yet, then opens its viewer and remembers it as the
     * user's last viewed document (the drawer's viewer entry); false when it could not be installed.
     * A template opens a new form made from it, titled by the user (false when cancelled).
     */
    suspend fun openBook(item: BookItem, ctx: Context, user: String): Boolean {
        val book = if (item.installed != null) item else LibraryService.downloadAndInstallBook(
            ctx, LogSource.USER_ACTION, item, ConnectionConfig.load(), false, true, false) ?: return false
        if (book.docType == 1) {
            // A template opens as a new form: its title is asked, then the template is copied into it.
            val title = suspendCancellableCoroutine<String?> { cont ->
                FormViewerActivity.createBlankFormDialog(ctx, book.title) {
                    dialogBuilder.builder.setPositiveButton(android.R.string.ok) { _, _ -> cont.resume(titleInput.text.toString()) }
                    onCancel { cont.resume(null) }
                }.dialogBuilder.dialog.show()
            } ?: return false
            return openBook(withContext(Dispatchers.IO) { DocumentInstaller.installFromTemplate(book, title) } ?: return false, ctx, user)
        }
        AppPrefs.get(this).edit().putUserString(user, "LastDocViewed.library", book.bundleId).apply()
        ctx.startActivity(createViewerIntent(book.bundleId, book.user, book.title, book.format, false))
        return true
    }

    /** A view intent for a document: PDF books (format 1) open in BookViewer, forms in FormViewerActivity. */
    fun createViewerIntent(bundleId: String, user: String, title: String, format: Int, standalone: Boolean): Intent {
        val viewer = if (format == 1) "viewer.BookViewer" else "viewer.FormViewerActivity"
        val host = if (format == 1) hostViewForm else customHostOpenForm
        return Intent(Intent.ACTION_VIEW, Uri.parse("${customSchemes.first()}://$host/$bundleId"))
            .setClassName(this, "com.ralralio.cotg.$viewer")
            .putExtra("title", title)
            .putExtra("owner", user)
            .putExtra("standalone", standalone)
    }

    /** Installs a document when it is not yet (a form's CotgHost.openDocument), then opens its viewer. */
    suspend fun installAndOpenDocument(bundleId: String, profile: ConnectionConfig, source: LogSource,
                                       activity: FragmentActivity, scope: CoroutineScope, onOpened: () -> Unit) {
        val item = RepoHelper.getOrInstallDocument(activity, source, profile, bundleId, null, scope)
        activity.startActivity(createViewerIntent(item.bundleId, item.user, item.title, item.format, false))
        onOpened()
    }

    companion object {
        lateinit var instance: Cotg

        val app: Cotg get() = instance

        val appContext: Context get() = instance

        @JvmName("instanceFn")
        fun getInstance() = instance

        const val SECRET_HOLD_MS = 3000L

        fun instance() = instance

        /** Empties the app's caches (the "clear cache" setting). */
        fun clearAppCache(activity: Activity) {
            activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            Toast.makeText(activity, android.R.string.ok, Toast.LENGTH_SHORT).show()
        }
    }
}
