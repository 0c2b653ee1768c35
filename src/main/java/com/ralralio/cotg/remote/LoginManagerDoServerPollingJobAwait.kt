package com.ralralio.cotg.remote

import kotlinx.coroutines.Deferred
import kotlin.Pair

// select clause handler: once the job has a result, the job itself is selected
internal fun onJobAwait(job: Deferred<Pair<Any?, Throwable?>>): suspend (Pair<Any?, Throwable?>) -> Deferred<Pair<Any?, Throwable?>> =
    { job }
