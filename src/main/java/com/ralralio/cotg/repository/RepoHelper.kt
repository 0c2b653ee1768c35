package com.ralralio.cotg.repository

import androidx.fragment.app.p_2

import com.ralralio.cotg.logging.LogSource

import app.util.ConnectionConfig

import app.functions.l_2

import z8.u_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RepoHelper {
    suspend fun getOrInstallDocument(
        activity: p_2,
        source: LogSource,
        connConfig: ConnectionConfig,
        bundleKey: String,
        callback: l_2,
        scope: u_2
    ): Any? = withContext(Dispatchers.IO) {
        // The status check and install run blocking work, so they stay on the IO dispatcher.
        getOrInstallDocumentBlock(activity, source, connConfig, bundleKey, callback, scope)
    }

    private fun getOrInstallDocumentBlock(
        activity: p_2,
        source: LogSource,
        connConfig: ConnectionConfig,
        bundleKey: String,
        callback: l_2,
        scope: u_2
    ): Any? = getStatus(bundleKey)
        .let { st ->
            when (st.first) {
                // For these statuses the second element must be non-null; `!!` throws otherwise.
                ContentStatus.Installed -> st.second!!
                ContentStatus.PreviewOnly -> installDocument(activity, source, connConfig, bundleKey, st.second!!, callback)
                // A document still being installed is served as a preview, the same as missing
                // content.
                ContentStatus.InProgress -> getPreviewDocument(activity, source, connConfig, scope, bundleKey)
                ContentStatus.Empty -> getPreviewDocument(activity, source, connConfig, scope, bundleKey)
            }
        }
}
