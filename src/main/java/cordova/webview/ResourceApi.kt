package cordova.webview

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

interface ResourceApi {

    /**
     * Returns the File for the given URI, or null when it is no file: URI.
     */
    fun toFile(uri: Uri): File?

    /**
     * Returns a stream that writes to the location pointed to by the given URI.
     */
    fun openOutputStream(uri: Uri): FileOutputStream

    /**
     * Remaps the given URI to the one that is actually opened.
     */
    fun remapUri(uri: Uri): Uri

    /**
     * Returns a record containing info about the given URI.
     */
    @Throws(IOException::class)
    fun openResource(uri: Uri): ResourceResponse

    /**
     * Classification of URIs
     */
    object UriType {
        /**
         * These are private, so callers such as CordovaWebViewClient compare the raw numbers.
         */
        private const val FILE = 0
        private const val ASSET = 1
        private const val CONTENT = 2
        private const val RESOURCE = 3
        private const val DATA = 4
        private const val HTTP = 5
        private const val HTTPS = 6

        /**
         * Given a URI, determines the type of resource it represents
         */
        fun classify(uri: Uri): Int {
            // A relative URI throws an IllegalArgumentException instead of returning -1.
            require(uri.isAbsolute) { "Relative URIs are not supported." }
            // No scheme, or an unknown scheme below, gives -1.
            val scheme = uri.scheme ?: return -1
            return when (scheme) {
                ContentResolver.SCHEME_ANDROID_RESOURCE -> RESOURCE
                ContentResolver.SCHEME_CONTENT -> CONTENT
                ContentResolver.SCHEME_FILE -> {
                    val path = uri.path
                    if (path?.startsWith("/android_asset/") == true) {
                        ASSET
                    } else FILE
                }
                "http" -> HTTP
                "https" -> HTTPS
                "data" -> DATA
                else -> -1
            }
        }

    }
}
