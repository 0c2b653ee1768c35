/*
 * Holds the suspension state of LoginManager.getAccountStatus; when resumed it records the result
 * and calls getAccountStatus on manager again, passing itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralralio.cotg.remote

import kotlin.coroutines.Continuation

// Continuation state of LoginManager.getAccountStatus
private class LoginManagerGetAccountStatus(
    private val manager: LoginManager,
    completion: Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the rest, so label 2 becomes -2147483646.
        label = label or Integer.MIN_VALUE
        return manager.getAccountStatus(null, this)
    }
}
