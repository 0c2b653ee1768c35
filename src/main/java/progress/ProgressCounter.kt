package progress

import org.json.JSONObject

/** A transfer's progress as the page's ProgressEvent: bytes moved so far out of total (-1: unknown). */
class ProgressCounter(var total: Long) {
    var received = 0L
    val bytesSent get() = received

    fun toJson(): JSONObject = JSONObject()
        .put("lengthComputable", total > 0)
        .put("loaded", received)
        .put("total", total)
}
