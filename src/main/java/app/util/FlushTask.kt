package app.util

import com.ralralio.utility.DNSServiceDiscover

class FlushTask(private val owner: DNSServiceDiscover): Runnable {
    override fun run() {
        synchronized(owner) {
            // Hands a snapshot of the queue to the sink when there is pending work.
            owner.takeIf { it.started && it.pending }
                ?.also { it.sink.deliver(it.queue.toList()) }
            // Cleared on every run, even when not started or when nothing was delivered.
            owner.pending = false
        }
    }
}
