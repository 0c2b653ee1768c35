package com.ralralio.utility

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.ralralio.utility.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

// Readers for content:// and file:// URIs; the copies also fetch http(s) URIs.

private fun isHttp(uri: Uri) = uri.scheme == "http" || uri.scheme == "https"

/** Copies the URI's content into dst and returns dst. */
suspend fun copyContentTo(context: Context, uri: Uri, dst: File): File {
    if (isHttp(uri)) HttpClient.getInstance(context).getIntoFile(uri.toString(), dst, null)
    else withContext(Dispatchers.IO) { openInputStream(context, uri).use { input -> dst.outputStream().use { input.copyTo(it) } } }
    return dst
}

suspend fun copyContentToStream(context: Context, uri: Uri, output: OutputStream) {
    if (isHttp(uri)) HttpClient.getInstance(context).getIntoStream(uri.toString(), output, null)
    else withContext(Dispatchers.IO) { openInputStream(context, uri).use { it.copyTo(output) } }
}

fun openInputStream(context: Context, uri: Uri): InputStream =
    context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

/** The MIME type the provider gives, else the one of the file extension, else "". */
fun getContentType(context: Context, uri: Uri): String =
    (if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri) else null)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())
        ?: ""

private fun <T> queryOpenable(context: Context, uri: Uri, column: String, read: (android.database.Cursor, Int) -> T?): T? =
    context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
        val i = c.getColumnIndex(column)
        if (i >= 0 && c.moveToFirst() && !c.isNull(i)) read(c, i) else null
    }

/** The size in bytes, or 0 when it is unknown. */
fun getFileSize(context: Context, uri: Uri): Long =
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) queryOpenable(context, uri, OpenableColumns.SIZE) { c, i -> c.getLong(i) } ?: 0L
    else uri.path?.let { File(it).length() } ?: 0L

fun getDisplayName(context: Context, uri: Uri): String? =
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) queryOpenable(context, uri, OpenableColumns.DISPLAY_NAME) { c, i -> c.getString(i) }
    else uri.lastPathSegment

/** The local file behind the URI: a file URI's path, or a provider's "_data" column. */
fun getFilePath(context: Context, uri: Uri): String? =
    when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> try {
            queryOpenable(context, uri, "_data") { c, i -> c.getString(i) }
        } catch (e: IllegalArgumentException) {
            null
        }
        else -> null
    }
