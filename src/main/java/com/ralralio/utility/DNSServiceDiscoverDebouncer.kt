/*
 * Handles per-name events for a DNSServiceDiscover. With a resolver, it queues the name and starts
 * one resolve task if none is running. Without one, it drops the name and any stored result.
 */
package com.ralralio.utility

import kotlinx.coroutines.launch

internal class DNSServiceDiscoverDebouncer(private val owner: DNSServiceDiscover) : Function2<String,Any?,Unit> {

    override fun invoke(qName: String, resolver: Any?) {
        if (resolver != null) {
            synchronized(owner.pendingKeys) { owner.pendingKeys[qName] = null }
            if (owner.resolveJob == null) {
                owner.resolveJob = owner.scope.launch {
                    val task = ResolveTask(owner)
                    task.run()
                }
            }
            return
        }

        // Takes owner before pendingKeys, and listeners are notified only when a stored result was
        // actually removed.
        synchronized(owner) {
            synchronized(owner.pendingKeys) {
                owner.pendingKeys.remove(qName)
            }
            if (owner.running && owner.resolved.remove(qName) != null) {
                owner.notifyListeners()
            }
        }
    }

}
