/*
 * Moves document lookup or installation onto the IO dispatcher and returns the resulting BookItem
 * to the suspended caller.
 */
package com.ralralio.cotg.repository

import androidx.fragment.app.FragmentActivity

import com.ralralio.cotg.logging.LogSource

import app.util.ConnectionConfig

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RepoHelper {
    /**
     * The caller suspends until installDocument finishes. The callback and the fragment scope are
     * passed through unchanged; only the dispatcher changes.
     */
    suspend fun getOrInstallDocument(
        activity: FragmentActivity,
        logSource: LogSource,
        connConfig: ConnectionConfig,
        bundleKey: String,
        callback: ((String) -> Unit)?,
        fragment: CoroutineScope
    ): BookItem = withContext(Dispatchers.IO) {
        getOrInstallDocumentBlock(activity, logSource, connConfig, bundleKey, callback, fragment)
    }

    // installDocument returns an installed document at once, and installs any other one.
    private suspend fun getOrInstallDocumentBlock(
        activity: FragmentActivity,
        logSource: LogSource,
        connConfig: ConnectionConfig,
        bundleKey: String,
        callback: ((String) -> Unit)?,
        fragment: CoroutineScope
    ): BookItem = installDocument(activity, logSource, connConfig, bundleKey, callback, fragment)
}
