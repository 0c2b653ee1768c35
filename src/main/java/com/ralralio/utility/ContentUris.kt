package com.ralralio.utility

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.io.InputStream

/** The stream of a file or content URI. */
fun Context.openInputStream2(uri: Uri): InputStream =
    contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

@JvmName("openInputStreamOf")
fun openInputStream2(context: Context, uri: Uri): InputStream = context.openInputStream2(uri)

/** The file path behind a file URI, or the one a content provider gives for it; null if none. */
fun getFilePath(context: Context, uri: Uri): String? {
    if (uri.scheme == null || uri.scheme == "file") return uri.path
    return context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}
