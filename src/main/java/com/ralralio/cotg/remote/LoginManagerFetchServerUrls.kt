/*
 * Holds the suspension state of LoginManager.fetchServerUrls, with one saved slot l0, and on
 * resume re-enters that function with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralralio.cotg.remote

import kotlin.coroutines.Continuation

// Continuation state of LoginManager.fetchServerUrls
private class LoginManagerFetchServerUrls(
    private val manager: LoginManager,
    completion: Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    var l0: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the lower bits.
        label = label or Integer.MIN_VALUE
        return LoginManager.fetchServerUrls(manager, null, this)
    }
}
