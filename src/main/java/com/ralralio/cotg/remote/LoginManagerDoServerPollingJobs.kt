/*
 * Runs requestHandler for one url and returns its result or the caught Throwable as a pair.
 */
package com.ralralio.cotg.remote

import kotlin.Pair

internal suspend fun requestServerJob(
    requestHandler: suspend (String, Boolean) -> Any?,
    url: String,
    isOnPremiseServer: Boolean
) = try {
    Pair(requestHandler(url, isOnPremiseServer), null as Throwable?)
} catch (e: Throwable) {
    Pair(null, e)
}
