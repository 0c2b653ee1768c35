package app.cache

import android.net.Uri
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import com.ralralio.utility.DateConverter
import app.common.exceptionReporter

class HtmlResourceCache(sharedDir: File?) {

    val uriByUrl = HashMap<String, Uri>()

    init {
        // Read url list from local file.
        val localCacheList = File(sharedDir, "__cache" + File.separator + "prefetch.lst")

        // A missing list file leaves the map empty; a read failure is reported, logged, and also
        // leaves it empty.
        val list: List<String>? = if (!localCacheList.exists()) null else try {
            localCacheList.readBytes().toString(Charsets.UTF_8).split('\n')
                .filter { item -> !item.isEmpty() }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as an error.
            throw e
        } catch (t: Throwable) {
            exceptionReporter?.invoke(t)
            Log.w("HtmlResourceCache", t.message ?: t.javaClass.name)
            null
        }

        list?.forEach { url ->
            val localUrl = Uri.encode(url, "@#&=+,:?/%")
            // cached resources are stored under the SHA-256 hex of their url
            val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            val localFile = File(sharedDir, "__cache" + File.separator + DateConverter.toHexString(hash))
            val localUri = Uri.fromFile(localFile)

            // The key is the encoded URL but the file name hashes the raw one, so lookups must
            // encode with the same allowed characters.
            uriByUrl[localUrl] = localUri
        }
    }

    /** The cached copy of a resource the form loads, or null when the url was not prefetched. */
    fun remapUri(uri: Uri): Uri? = uriByUrl[uri.toString()]
}
