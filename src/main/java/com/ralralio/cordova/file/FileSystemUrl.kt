package com.ralralio.cordova.file

import android.net.Uri

/**
 * A file-plugin URL: cdvfile://localhost/<filesystem>/<path>, or a content: URI, which belongs to
 * the "content" filesystem with the path /<authority>/<path>. Anything else is no such URL and
 * throws IllegalArgumentException.
 */
class FileSystemUrl(val uri: Uri) {
    val filesystemName: String
    val path: String
    val isDirectory: Boolean

    constructor(url: String) : this(Uri.parse(url))

    init {
        when {
            uri.scheme == "cdvfile" && uri.host == "localhost" -> {
                val full = uri.path ?: throw IllegalArgumentException("No path in $uri")
                val slash = full.indexOf('/', 1)
                filesystemName = if (slash < 0) full.substring(1) else full.substring(1, slash)
                path = if (slash < 0) "/" else full.substring(slash)
            }
            uri.scheme == "content" -> {
                filesystemName = "content"
                path = "/" + uri.authority + (uri.path ?: "")
            }
            else -> throw IllegalArgumentException("Not a filesystem URL: $uri")
        }
        require(filesystemName.isNotEmpty()) { "No filesystem in $uri" }
        isDirectory = path.endsWith("/")
    }

    override fun toString() = uri.toString()
}
