package com.ralralio.cotg

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import androidx.preference.PreferenceManager
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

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
    }

    fun hasActiveSessions(): Boolean = activeSessions.isNotEmpty()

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

    companion object {
        lateinit var instance: Cotg

        val app: Cotg get() = instance

        val appContext: Context get() = instance

        @JvmName("instanceFn")
        fun getInstance() = instance

        fun getInstance2() = instance

        fun instance() = instance
    }
}
