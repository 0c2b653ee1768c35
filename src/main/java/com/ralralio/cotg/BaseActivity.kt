/*
 * Base activity that applies the saved night mode before creation and shows messages received over
 * local broadcasts. onCreate fills messageFilter through registerActions. The receiver is
 * registered with that filter in onStart and unregistered in onStop, and it forwards every intent
 * to handleMessage. Subclasses can add actions and handle them by overriding these two methods.
 * SHOW_MESSAGE intents become toasts, or for installed books either an automatic viewer launch or
 * a snackbar offering to open the book.
 */
package com.ralralio.cotg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.ralralio.cotg.repository.BookItem
import kotlinx.coroutines.launch
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import app.util.RalralioActivity

abstract class BaseActivity : RalralioActivity() {
    /**
     * This filter is filled once in onCreate, before onStart registers the receiver with it, so
     * actions added later are not received.
     */
    val messageFilter = IntentFilter()

    /**
     * Loaded once when the activity is constructed; profile reads this property, so it follows any
     * reassignment.
     */
    var settings: ConnectionConfig = ConnectionConfig.load()

    val profile get() = settings

    open fun handleMessage(intent: Intent) {
        if (intent.action == NotificationCenter.SHOW_MESSAGE) {
            // An intent without a "message" extra is ignored, whatever its kind.
            val msg = intent.getStringExtra("message") ?: return
            // A missing "kind" extra gives DEFAULT_KIND. That kind, like any other unmatched kind,
            // falls through to the short toast.
            when (intent.getIntExtra("kind", DEFAULT_KIND)) {
                NotificationCenter.MSG_ERROR -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                NotificationCenter.MSG_BOOK_INSTALLED -> {
                    // Without a bookItem extra nothing is shown at all, not even the message.
                    val bookItem = intent.getParcelableExtra<BookItem>("bookItem") ?: return
                    val canAutoOpen = intent.getBooleanExtra("canAutoOpen", false)
                    // Auto-open only when enabled and not more often than every 1.5 seconds
                    if (canAutoOpen && AppPrefs.get(this).getBoolean(AutoDownloadSettings.PrefKeys.openUponDownloadKey, false)
                        && SystemClock.uptimeMillis() > lastAutoOpenTime + 1500 && !shouldSuppressAutoOpen()
                    ) {
                        // The time is stamped before launching, so the next install within 1.5 s
                        // takes the snackbar path. For example, an open at uptime 10000 ms
                        // followed by one at 11000 ms fails the test because 11000 is not greater
                        // than 11500.
                        lastAutoOpenTime = SystemClock.uptimeMillis()
                        this.launch {
                            startActivity(
                                Cotg.instance.createViewerIntent(
                                    bookItem.bundleId, bookItem.user, bookItem.title, bookItem.format, false
                                )
                            )
                        }
                    } else {
                        // The snackbar is anchored to the content root, and its Open action builds
                        // the same viewer intent as the automatic path.
                        val v = findViewById<View>(android.R.id.content)
                        val openStr = getString(R.string.open)
                        Snackbar.make(v, msg, Snackbar.LENGTH_LONG)
                            .setAction(openStr) {
                                startActivity(
                                    Cotg.instance.createViewerIntent(
                                        bookItem.bundleId, bookItem.user, bookItem.title, bookItem.format, false
                                    )
                                )
                            }
                            .show()
                    }
                }
                else -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Subclasses return true to force the snackbar path even when auto-open is enabled.
     */
    open fun shouldSuppressAutoOpen(): Boolean = false

    /**
     * A single receiver instance is kept so that onStop unregisters exactly the object that
     * onStart registered.
     */
    val messageReceiver: BroadcastReceiver = ErrorReceiver()

    open fun registerActions(filter: IntentFilter) {
        filter.addAction(NotificationCenter.SHOW_MESSAGE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the default night mode is set before AppCompat creates the
        // activity.
        NightModeInitializer.apply(this)
        super.onCreate(savedInstanceState)
        registerActions(messageFilter)
    }

    override fun onStart() {
        super.onStart()
        // Messages are received only between onStart and onStop; broadcasts sent while the
        // activity is stopped are not delivered to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        super.onStop()
    }

    object NightModeInitializer {
        @JvmStatic
        fun apply(context: Context) {
            // "yes" and "no" map to fixed modes; any other value, including a missing preference,
            // maps to UNSPECIFIED.
            val nightModePref = AppPrefs.get(context).getString(AutoDownloadSettings.PrefKeys.nightModeKey, null)
            val nightModeSetting = when (nightModePref) {
                "yes" -> AppCompatDelegate.MODE_NIGHT_YES
                "no" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
            }
            // The mode is changed only when it differs from the current default. UNSPECIFIED
            // becomes FOLLOW_SYSTEM on Android Q and later, and AUTO_BATTERY on earlier versions.
            if (nightModeSetting != AppCompatDelegate.getDefaultNightMode()) {
                if (nightModeSetting == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                    }
                } else {
                    AppCompatDelegate.setDefaultNightMode(nightModeSetting)
                }
            } else {
                // When the default already equals UNSPECIFIED, versions below Q still get
                // AUTO_BATTERY; on Q and later nothing is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (nightModeSetting == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                    }
                }
            }
        }
    }

    private inner class ErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Dispatching through the open handleMessage lets subclass overrides handle the
            // actions they registered.
            handleMessage(intent)
        }
    }

    companion object {
        const val DEFAULT_KIND = 0

        /**
         * Kept in the companion, so the 1.5 s auto-open limit is shared by all activities,
         * measured in uptime milliseconds.
         */
        var lastAutoOpenTime: Long = 0

    }
}
