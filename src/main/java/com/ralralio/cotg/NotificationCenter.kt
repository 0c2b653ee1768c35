/*
 * Routes messages about installed books, errors and server messages either to an in-app receiver
 * or to system notifications. showBookInstalled and showError first send a SHOW_MESSAGE local
 * broadcast and post a notification only when no local receiver matched it; showServerMessage
 * always posts a notification. Book installs share one notification whose content is rebuilt from
 * pendingBookTitles on each install. As a BroadcastReceiver, the object clears that list when the
 * notification is dismissed and re-creates the channels when the locale changes. On O and later,
 * notifications need the channel ids made by createChannels.
 */
package com.ralralio.cotg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.CancellationException
import app.common.exceptionReporter

object NotificationCenter : BroadcastReceiver() {
    @JvmStatic
    fun createChannels(context: Context) {
        // Channels exist only from Android O, so on older versions this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            // Importance rises from MIN for download status to HIGH for server messages; these ids
            // are the channel strings the builders below pass in.
            val channels = listOf(
                NotificationChannel(
                    "nc_incoming_document",
                    context.getString(R.string.nchannel_incoming_documents),
                    NotificationManager.IMPORTANCE_LOW
                ),
                NotificationChannel(
                    "nc_download_status",
                    context.getString(R.string.nchannel_download_status),
                    NotificationManager.IMPORTANCE_MIN
                ),
                NotificationChannel(
                    "nc_submission_status",
                    context.getString(R.string.nchannel_submission_status),
                    NotificationManager.IMPORTANCE_DEFAULT
                ),
                NotificationChannel(
                    "nc_server_message",
                    context.getString(R.string.nchannel_server_message),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with ids that already exist updates their names, which is how the
            // locale change in onReceive relabels them.
            nm.createNotificationChannels(channels)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller still stops; any other failure is
            // reported and logged and never reaches the caller.
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("NotificationCenter", t.message ?: t.javaClass.name)
        }
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23 (M), so earlier versions get 0; every PendingIntent
     * below combines this with FLAG_ONE_SHOT.
     */
    val PENDING_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        PendingIntent.FLAG_IMMUTABLE
    else
        0

    /**
     * Titles of installs that were shown as system notifications. They are kept until a
     * CLEAR_ACTION broadcast arrives from the notification's delete intent, or until the next
     * install finds the notification no longer shown. All access
     * synchronizes on the list itself.
     */
    val pendingBookTitles = ArrayList<String?>()

    @JvmStatic
    fun showBookInstalled(bookItem: BookItem, taskDuration: Long, canAutoOpen: Boolean) {
        val app = Cotg.instance
        val text = app.getString(R.string.book_installed_one, bookItem.title)
        val msg = Intent(SHOW_MESSAGE)
            .putExtra("kind", MSG_BOOK_INSTALLED)
            .putExtra("message", text)
            .putExtra("bookItem", bookItem)
            .putExtra("taskDuration", taskDuration)
            .putExtra("canAutoOpen", canAutoOpen)
        val bcm = LocalBroadcastManager.getInstance(app)
        // sendBroadcast returns true when at least one local receiver matched SHOW_MESSAGE. That
        // receiver then handles the install, and no notification is posted and no title is
        // tracked.
        if (bcm.sendBroadcast(msg)) return
        val builder = NotificationCompat.Builder(app, "nc_incoming_document")
            .setSmallIcon(R.drawable.ic_notification_icon_24dp)
            .setTicker(app.getString(R.string.book_installed))
            .setContentTitle(app.getString(R.string.book_installed))
            .setAutoCancel(true)
        // Dismissing the notification sends this broadcast, and onReceive clears pendingBookTitles
        // on it, so the next install starts a fresh single-title notification.
        val deleteInt = Intent(CLEAR_ACTION)
            .putExtra("kind", MSG_BOOK_INSTALLED)
        builder.setDeleteIntent(PendingIntent.getBroadcast(app, 0, deleteInt,
            PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS))
        synchronized(pendingBookTitles) {
            // activeNotifications is available only from M. If notification 2 has gone without a
            // clear broadcast, the stale titles are dropped here; below M only CLEAR_ACTION resets
            // the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val shown = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .activeNotifications.any { it.id == 2 }
                if (!shown) pendingBookTitles.clear()
            }
            pendingBookTitles.add(bookItem.title)
            // A size of 1 means this title is the only pending one, so the notification names it
            // and opens it directly.
            if (pendingBookTitles.size == 1) {
                builder.setContentText(text)
                var openIntent: PendingIntent?
                openIntent = if (bookItem.docType == 0) {
                    PendingIntent.getActivity(app, 0,
                        app.createViewerIntent(bookItem.bundleId, bookItem.user, bookItem.title, bookItem.format, false)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS)
                } else {
                    PendingIntent.getActivity(app, 0,
                        Intent().setClassName(app, LIBRARY_ACTIVITY)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS)
                }
                builder.setContentIntent(openIntent)
            } else {
                // Example: a third install with two titles pending gives size 3, a badge number of
                // 3 and three inbox lines. Null titles are counted but not listed.
                builder.setContentText(app.getString(R.string.book_installed_many))
                val clickIntent = PendingIntent.getActivity(app, 0,
                    Intent().setClassName(app, LIBRARY_ACTIVITY)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS)
                builder.setContentIntent(clickIntent)
                builder.setNumber(pendingBookTitles.size)
                val style = NotificationCompat.InboxStyle()
                for (title in pendingBookTitles) {
                    if (title != null) {
                        style.addLine(title)
                    }
                }
                builder.setStyle(style)
            }
        }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 2 makes each install replace the previous notification rather than add a
        // new one.
        nm.notify(2, builder.build())
    }

    @JvmStatic
    fun showError(message: String, channel: String) {
        val app = Cotg.instance
        try {
            val msg = Intent(SHOW_MESSAGE)
                .putExtra("kind", MSG_ERROR)
                .putExtra("message", message)
            val bcm = LocalBroadcastManager.getInstance(app)
            // As in showBookInstalled, a registered in-app receiver takes precedence over the
            // system notification.
            if (bcm.sendBroadcast(msg)) return
            val pendingIntent = PendingIntent.getActivity(app, 0,
                Intent().setClassName(app, LIBRARY_ACTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS)
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // On O and later the channel must be one of the ids from createChannels, because the
            // system does not show notifications posted to a channel that was never created.
            val builder = NotificationCompat.Builder(app, channel)
            builder.setSmallIcon(android.R.drawable.stat_notify_error)
            builder.setContentTitle(app.getString(R.string.app_name))
            builder.setContentText(message)
            builder.setContentIntent(pendingIntent)
            builder.setAutoCancel(true)
            // With the fixed id 1, a new error replaces any error notification still shown.
            nm.notify(1, builder.build())
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("NotificationCenter", t.message ?: t.javaClass.name)
        }
    }

    /**
     * This is a plain in-memory counter, so a new process starts again at 100.
     */
    var nextNotificationId = 100

    @JvmStatic
    fun showServerMessage(title: String, text: String, action: String?) {
        val app = Cotg.instance
        val intent = Intent().setClassName(app, LIBRARY_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null or an empty action both leave the intent without a cotg_action extra.
        if (!action.isNullOrEmpty()) {
            intent.putExtra("cotg_action", action)
        }
        try {
            // Each server message takes its own id, counting up from 100, so messages stack
            // instead of replacing one another; the id is also the request code, so each keeps its
            // own PendingIntent and action.
            val id = nextNotificationId++
            val builder = NotificationCompat.Builder(app, "nc_server_message")
                .setSmallIcon(R.drawable.ic_notification_icon_24dp)
                .setColor(ResourcesCompat.getColor(app.resources, R.color.accent, null))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PENDING_FLAGS))
                .setAutoCancel(true)
            val notification = builder.build()
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(id, notification)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("NotificationCenter", t.message ?: t.javaClass.name)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            CLEAR_ACTION -> {
                // The kind defaults to 0, which matches neither message kind, so a CLEAR_ACTION
                // broadcast without this extra clears nothing.
                if (intent.getIntExtra("kind", 0) == MSG_BOOK_INSTALLED) {
                    synchronized(pendingBookTitles) {
                        pendingBookTitles.clear()
                    }
                }
            }
            // Channel names come from localized strings, so a locale change re-runs createChannels
            // to relabel them.
            Intent.ACTION_LOCALE_CHANGED -> {
                createChannels(context)
            }
        }
    }

    /**
     * This private action is used only by the install notification's delete intent and is matched
     * in onReceive.
     */
    private const val CLEAR_ACTION = "Ralralio.NotifCleared"

    /** The library screen, by name: its class sits above BaseActivity, which this object serves. */
    private const val LIBRARY_ACTIVITY = "com.ralralio.cotg.library.LibraryActivity"

    /**
     * This is the action of the local broadcast tried before any notification. Its kind extra is
     * MSG_ERROR or MSG_BOOK_INSTALLED, and its message extra always holds the text.
     */
    const val SHOW_MESSAGE = "ShowMessage.NotifCenter"

    const val MSG_ERROR = 1

    /**
     * This value is also sent as the kind in the delete intent. Install broadcasts of this kind
     * also carry bookItem, taskDuration and canAutoOpen.
     */
    const val MSG_BOOK_INSTALLED = 2
}
