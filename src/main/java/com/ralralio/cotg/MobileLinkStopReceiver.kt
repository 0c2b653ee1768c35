/*
 * Opens content for a customer stop when a stop-arrival broadcast comes in. onReceive reads the
 * bytes of each Uri found among the intent's extras, then hands them to a coroutine on the IO
 * dispatcher. There, extractPacketId pulls an id from the XML, and either the first matching book
 * item opens in the viewer or a search link goes to ViewerLauncherActivity. goAsync keeps the
 * broadcast pending until that coroutine calls finish. Errors are reported or logged instead of
 * propagating, and the two outer catch sites rethrow CancellationException.
 */
package com.ralralio.cotg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.common.exceptionReporter
import app.util.ConnectionConfig
import kotlinx.coroutines.CoroutineName
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.utility.openInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.xml.sax.InputSource
import java.io.ByteArrayInputStream

/**
 * Receiver for MobileLink Stop ARRIVE events
 */
class MobileLinkStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Other actions are ignored, and nothing runs without a saved profile that has a user,
            // because the lookup below searches that user's items.
            if (intent.action == "com.descartes.mobilelink.CUSTOMER_STOP_ARRIVE") {
                val profile = ConnectionConfig.load()
                val extras = intent.extras
                if (extras != null && profile.user != null) {
                    // Every extra is inspected, but only values that are a Uri get read, and each
                    // readable Uri starts its own coroutine.
                    for (key in extras.keySet()) {
                        extras[key]?.also {
                            if (it is Uri) {
                                it.toString()
                                val b = try {
                                    // The whole stream is read into memory on the receiving thread
                                    // before any async work. A read failure is reported and
                                    // becomes null, so the loop goes on to the remaining extras.
                                    openInputStream(context, it).use { s -> s.readBytes() }
                                } catch (ce: CancellationException) {
                                    // Cancellation is passed on rather than counted as a read
                                    // failure.
                                    throw ce
                                } catch (e: Throwable) {
                                    exceptionReporter?.invoke(e)
                                    Log.w(TAG, e.message ?: e.javaClass.name)
                                    null
                                }
                                if (b != null) {
                                    // goAsync lets the broadcast stay pending after onReceive
                                    // returns, so the coroutine's work is not cut short; it pairs
                                    // with finish in the finally block.
                                    val pr = goAsync()
                                    GlobalScope.launch(Dispatchers.IO + CoroutineName(TAG)) {
                                        try {
                                            val packageId = extractPacketId(b)
                                            // With a null or empty id, nothing is launched.
                                            if (!packageId.isNullOrEmpty()) {
                                                ContentHelper.searchBookItemsByTitle(profile.user, packageId, true)
                                                    .firstOrNull()
                                                    ?.also { bookItem ->
                                                        val titleIntent = Cotg.getInstance().createViewerIntent(
                                                            bookItem.bundleId,
                                                            bookItem.user,
                                                            bookItem.title,
                                                            bookItem.format,
                                                            true
                                                        )
                                                        // NEW_TASK is needed because the activity is started
                                                        // from a receiver's context, and CLEAR_TASK clears
                                                        // the target task before the viewer opens.
                                                        titleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                        context.startActivity(titleIntent)
                                                    }
                                                    ?: Intent(Intent.ACTION_VIEW, Uri.parse("${Cotg.getInstance().customSchemes.first()}://${Cotg.getInstance().customHostOpenForm}/?title=${
                                                        URLEncoder.encode(
                                                            packageId,
                                                            "UTF-8"
                                                        )
                                                    }&match=text"), Cotg.getInstance(), ViewerLauncherActivity::class.java).also {
                                                        // This is the fallback when no book item matches: a
                                                        // VIEW intent built from the first custom scheme and
                                                        // the open-form host, aimed at
                                                        // ViewerLauncherActivity. The id is URL-encoded, so
                                                        // "A B/1" becomes title=A+B%2F1&match=text.
                                                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                        context.startActivity(it)
                                                    }
                                            }
                                        } catch (e: Throwable) {
                                            // Failures inside the coroutine are only logged; they
                                            // are not sent to exceptionReporter.
                                            Log.w(TAG, e.message ?: e.javaClass.name)
                                        } finally {
                                            // Running in finally releases the broadcast whether
                                            // the lookup succeeds or throws, and a null pr means
                                            // there is nothing to finish.
                                            pr?.finish()
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "Cannot read $it")
                                }
                            }
                        }
                    }
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            exceptionReporter?.invoke(e)
            Log.w(TAG, e.message ?: e.javaClass.name)
        }
    }

    companion object {
        private const val TAG = "MobileLinkStopReceiver"

        @Throws(XPathExpressionException::class)
        fun extractPacketId(xml: ByteArray): String? {
            val xpath = XPathFactory.newInstance().newXPath()
            val doc = ByteArrayInputStream(xml).let { InputSource(it) }
            // The expression selects the Value attribute of the first Extension named PacketId
            // under any Job element. For example, <Job><Extension Name="PacketId"
            // Value="P42"/></Job> yields "P42".
            val expression = "(//Job/Extension[@Name='PacketId']/@Value)[1]"

            val xr = xpath.evaluate(
                expression,
                doc,
                XPathConstants.STRING
            )

            // A STRING evaluation yields an empty string when nothing matches, and that is turned
            // into null here. XML that cannot be parsed surfaces as XPathExpressionException.
            return (xr as? String)?.takeIf { it.isNotEmpty() }
        }
    }
}
