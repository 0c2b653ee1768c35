package com.ralralio.utility

import android.content.Context
import android.net.Uri
import com.ralralio.utility.http.HttpClient
import java.io.File
import java.io.FileNotFoundException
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

