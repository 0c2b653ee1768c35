/*
 * Runs ResolveLoop on the IO dispatcher, then clears owner.resolveJob so the debouncer starts a
 * fresh task for later names.
 */
package com.ralralio.utility

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResolveTask(private val owner: DNSServiceDiscover) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            ResolveLoop(owner).resolveAll()
        }

        owner.resolveJob = null
    }

}
