package app.sidesheet

import app.util.ConnectionConfig
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralralio.cotg.MessageReceiverService

/**
 * Gets the push token that MessageReceiverService.fetchTokenAndRegister asked for, keeps it and
 * registers it with the server; [attempt] counts the earlier failed tries.
 */
class TokenRegistrationListener(private val attempt: Int, private val cfg: ConnectionConfig) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) return
        val token = task.result ?: return
        MessageReceiverService.pushToken = token
        MessageReceiverService.sendRegistrationToServer(cfg, token, attempt)
    }
}
