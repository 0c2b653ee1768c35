package com.ralralio.utility

import android.content.Context
import android.net.Uri
import com.ralralio.utility.http.HttpClient
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

/**
 * Copies the content at [uri] into [out]: http(s) through the app's HTTP client, content: and
 * file: through the content resolver. The stream stays open.
 */
suspend fun copyContentToStream(ctx: Context, uri: Uri, out: OutputStream) {
    when (uri.scheme) {
        "http", "https" -> HttpClient.getInstance(ctx).getIntoStream(uri.toString(), out)
        else -> (ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()))
            .use { it.copyTo(out) }
    }
}

/**
 * Copies the content at [uri] into [dst]; returns [dst] on success, null (and no file) on failure.
 */
suspend fun copyContentTo(ctx: Context, uri: Uri, dst: File): File? = try {
    dst.outputStream().use { copyContentToStream(ctx, uri, it) }
    dst
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    dst.delete()
    null
}

/**
 * Opens the content at [uri] for reading; throws when the resolver gives no stream.
 */
fun Context.openInputStream2(uri: Uri): InputStream =
    contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

/**
 * The file system path of [uri]: its path for a file: URI, the media store's data column for a
 * content: URI, or null.
 */
fun getFilePath(context: Context, uri: Uri): String? = when (uri.scheme) {
    "file" -> uri.path
    "content" -> try {
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
    else -> null
}
