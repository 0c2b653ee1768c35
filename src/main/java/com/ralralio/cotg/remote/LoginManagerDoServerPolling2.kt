package com.ralralio.cotg.remote

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.Pair

/**
 * poll nodes and find first successful node, then return request result:
 */
private suspend fun CoroutineScope.doServerPolling(
    userServerUrl: String?,
    requestHandler: suspend (String, Boolean) -> Any?
): Pair<Any?, Throwable?> {
    try {
        val nodes =
            ArrayList<String>()
        // a server url given by the user means an on-premise server
        val isOnPremiseServer = !userServerUrl.isNullOrEmpty()
        // A non-empty user URL is polled alone; otherwise nodes come from the list fetched from
        // the base URL.
        if (userServerUrl.isNullOrEmpty()) {
            val url = LoginManager.getServerBaseUrl(LoginManager)
            if (url == null) {
                Log.e(
                    "LoginManager",
                    "Either BuildConfig.SERVER_URL or BuildConfig.SERVER_LIST should contains at least one element!"
                )
                // Pair(null, null) means there was no server to try, unlike Pair(null, error) from
                // a failure.
                return Pair(null, null)
            } else {
                nodes.addAll(LoginManager.fetchServerUrls(LoginManager, url))
            }
        } else {
            nodes.add(userServerUrl)
        }

        if (nodes.isEmpty()) return Pair(null, null)

        // poll nodes and find first successful node, then return request result:
        return coroutineScope { pollServerUrls(nodes, requestHandler, isOnPremiseServer) }
    } catch (e: Throwable) {
        // Errors from fetching the list or from polling become Pair(null, e) instead of
        // propagating.
        return Pair(null, e)
    }
}
