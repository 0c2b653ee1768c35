package com.ralralio.cotg.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import kotlin.Pair

/**
 * Launch all requests asynchronous to retrieve "supposedly" available nodes, and return the first successful result
 */
internal suspend fun CoroutineScope.pollServerUrls(
    serverUrls: List<String>,
    requestHandler: suspend (String, Boolean) -> Any?,
    isOnPremiseServer: Boolean
): Pair<Any?, Throwable?> = serverUrls
    // launch server requests
    .map { url -> async { requestServerJob(requestHandler, url, isOnPremiseServer) } }
    .toMutableList()
    // suspend until at least one job is successful, or alternatively, all jobs have failed
    .let { jobs ->
        var lastError: Throwable? = null
        while (jobs.isNotEmpty()) {
            // take whichever job completes first
            val job = select<Deferred<Pair<Any?, Throwable?>>> {
                // Each clause yields its own Deferred, so the loop knows which job finished and
                // can remove it.
                jobs.forEach { it.onAwait(onJobAwait(it)) }
            }
            jobs.remove(job)
            val pair = job.await()
            // A null first value counts as a failure even when there is no error.
            if (pair.first != null) {
                // cancel the remaining requests
                coroutineContext[Job]?.children?.forEach { it.cancel() }
                return pair
            } else {
                lastError = pair.second
            }
        }
        // When all jobs fail, only the last error is kept; an empty url list gives Pair(null,
        // null).
        Pair(null, lastError)
    }
