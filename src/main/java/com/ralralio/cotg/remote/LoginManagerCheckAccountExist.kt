/*
 * Holds the suspension state of LoginManager.checkAccountExist and, when resumed, stores the
 * result and re-enters that function with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralralio.cotg.remote

import kotlin.coroutines.Continuation

// Continuation state of LoginManager.checkAccountExist
private class LoginManagerCheckAccountExist(
    private val manager: LoginManager,
    completion: Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the lower bits, so label 1 becomes -2147483647.
        label = label or Integer.MIN_VALUE
        return LoginManager.checkAccountExist(manager, null, null, null, this)
    }
}
