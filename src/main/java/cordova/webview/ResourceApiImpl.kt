/*
 * Turns a URI into a stream with its MIME type and length for the page and plugins, choosing by
 * ResourceApi.UriType.classify: 0 for local files, 1 for app assets, 2 and 3 for content-resolver
 * URIs and 4 for data URIs. remapUri lets the host's mapper swap a URI first; toFile and
 * openOutputStream remap, while openResource takes the URI as given.
 */
package cordova.webview

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Opens the URIs a page and the plugins use: files, app assets, content and android.resource URIs
 * and data: URIs. remapUri lets the host's mapper replace a URI first.
 */
class ResourceApiImpl(private val context: Context, private val mapper: (Uri) -> Uri?) : CordovaResourceApi {

    /**
     * A null from the mapper keeps the URI unchanged.
     */
    override fun remapUri(uri: Uri): Uri = mapper(uri) ?: uri

    override fun toFile(uri: Uri): File? {
        val remapped = remapUri(uri)
        // Only a URI classed 0 has a File; any other class, or a URI without a path, gives null.
        return if (ResourceApi.UriType.classify(remapped) == 0) File(remapped.path ?: return null) else null
    }

    override fun openOutputStream(uri: Uri): FileOutputStream {
        val file = toFile(uri) ?: throw FileNotFoundException("URI not supported by openOutputStream: $uri")
        // Creates missing parent directories so a new path can be written; FileOutputStream
        // truncates an existing file.
        file.parentFile?.mkdirs()
        return FileOutputStream(file)
    }

    @Throws(IOException::class)
    override fun openResource(uri: Uri): ResourceResponse {
        when (ResourceApi.UriType.classify(uri)) {
            0 -> {
                val file = File(uri.path ?: throw FileNotFoundException(uri.toString()))
                val stream = FileInputStream(file)
                // The file's channel goes along with the stream, and the length is the file size.
                return ResourceResponse(uri, stream, stream.channel, mimeTypeFromPath(file.name), file.length(), null)
            }
            1 -> {
                // The asset name is the path after /android_asset/; the length is available(), the
                // count of bytes readable without blocking.
                val assetPath = uri.path!!.substring("/android_asset/".length)
                val stream = context.assets.open(assetPath)
                return ResourceResponse(uri, stream, null, mimeTypeFromPath(assetPath), stream.available().toLong(), null)
            }
            2, 3 -> {
                val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                    ?: throw FileNotFoundException(uri.toString())
                // Uses the provider's type, else a type from the extension of the last path
                // segment.
                val mimeType = context.contentResolver.getType(uri) ?: mimeTypeFromPath(uri.lastPathSegment ?: "")
                return ResourceResponse(uri, descriptor.createInputStream(), null, mimeType, descriptor.length, descriptor)
            }
            4 -> {
                // data:[<mediatype>][;base64],<data>
                val data = uri.schemeSpecificPart
                val comma = data.indexOf(',')
                if (comma < 0) throw IOException("Bad data URI")
                val params = data.substring(0, comma).split(';')
                // Decodes base64 only when a parameter is exactly 'base64'; otherwise the decoded
                // text after the comma is taken as is.
                val bytes = if (params.contains("base64")) Base64.decode(data.substring(comma + 1), Base64.DEFAULT)
                    else data.substring(comma + 1).toByteArray()
                // An empty media type means text/plain, e.g. 'data:,hello' gives text/plain and 5
                // bytes.
                val mimeType = params[0].ifEmpty { "text/plain" }
                return ResourceResponse(uri, ByteArrayInputStream(bytes), null, mimeType, bytes.size.toLong(), null)
            }
        }
        // Any class not handled above, and a classify result outside 0 to 4, ends here.
        throw FileNotFoundException("URI not supported by openResource: $uri")
    }

    private fun mimeTypeFromPath(path: String): String {
        val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Two extensions are fixed before the platform map is asked; an unknown extension becomes
        // application/octet-stream.
        if (extension == "3ga") return "audio/3gpp"
        if (extension == "js") return "text/javascript"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

}
