package http

/** An upload's answer: its status, the bytes sent and the response body. */
data class HttpResult(val responseCode: Int, val bytesSent: Long, val response: String)
