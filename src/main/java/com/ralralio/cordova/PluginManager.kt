/*
 * Builds the plugin registry and the file layer that pages use. The init block fills a fresh
 * FileUtils with filesystems: temporary and cache on the cache directory, persistent and files on
 * the files directory, and a content filesystem. It adds the two external ones only when storage
 * is mounted, then registers the FileUtils under "File" in plugins. mediaHandler is chosen once,
 * from configuration.wrapFileUrls. The concurrent map can be read and updated from several
 * threads.
 */
package com.ralralio.cordova

import android.net.Uri
import android.os.Debug
import android.os.Environment

import com.ralralio.cordova.file.ContentFilesystem
import com.ralralio.cordova.file.FileUtils
import com.ralralio.cordova.file.Filesystem

import java.io.File
import java.net.MalformedURLException
import java.util.concurrent.ConcurrentHashMap

import cordova.webview.CordovaHost
import cordova.webview.CordovaResourceApi
import cordova.webview.PluginConfiguration
import cordova.webview.ResourceApi
import cordova.webview.activity

class PluginManager(
        val cordova: CordovaHost,
        listener: CordovaResourceApi,
        val configuration: PluginConfiguration,
        val extraPluginFactory: (String, CordovaHost, ResourceApi) -> CordovaPluginBase?,
) {
    val resourceApi: ResourceApi = listener
    val plugins = ConcurrentHashMap<String, CordovaPluginBase>()
    val fileUtils: FileUtils
    /** Gives the URL a page uses for a file: the media plugins hand their files on through it. */
    val mediaHandler: (File) -> String
    // The viewer is running when a page first calls a plugin; onPause and onResume follow it after that.
    var ready = true

    init
    {
        val fileUtils = FileUtils(cordova)
        // Empties the list first, so it holds only the filesystems added below.
        fileUtils.filesystems.clear()

        val activity = fileUtils.cordova.activity
        val tempRoot = activity.cacheDir.absolutePath
        val persistentRoot = activity.filesDir.absolutePath

        fileUtils.configured = true

        File(tempRoot).mkdirs()
        File(persistentRoot).mkdirs()

        fileUtils.addFilesystem(Filesystem("temporary", tempRoot, false))
        fileUtils.addFilesystem(Filesystem("persistent", persistentRoot, false))
        fileUtils.addFilesystem(ContentFilesystem(activity, listener))
        // cache and files reuse the roots of temporary and persistent, so the same directory is
        // reachable under two names.
        fileUtils.addFilesystem(Filesystem("cache", tempRoot, false))
        fileUtils.addFilesystem(Filesystem("files", persistentRoot, false))

        // This might return null if Environment.getExternalStorageState() is not MEDIA_MOUNTED
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            activity.getExternalFilesDir(null)?.let { sdCard ->
                fileUtils.addFilesystem(Filesystem("files-external", sdCard.absolutePath, true))
            }
            activity.externalCacheDir?.let { cache ->
                fileUtils.addFilesystem(Filesystem("cache-external", cache.absolutePath, true))
            }
        }

        this.fileUtils = fileUtils
        // With wrapFileUrls set, a path that no filesystem resolves throws MalformedURLException;
        // otherwise the result is the plain file URI from Uri.fromFile.
        this.mediaHandler = if (configuration.wrapFileUrls) {
            { file ->
                fileUtils.resolveUrl(file.absolutePath)?.toString()
                        ?: throw MalformedURLException("No installed handlers for file path ${file.absolutePath}")
            }
        } else {
            { file -> Uri.fromFile(file).toString() }
        }

        plugins["File"] = fileUtils
    }

    companion object {
        /**
         * Evaluated once when the class loads: 60 if a debugger is attached at that moment, else
         * 16.
         */
        @JvmField
        val debugThreshold = if (Debug.isDebuggerConnected()) 60 else 16
    }
}
