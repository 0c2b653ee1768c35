package com.ralralio.cordova

import org.json.JSONArray
import org.json.JSONObject

/**
 * A result sent back to the page through CordovaNative: the status ordinals are those of
 * cordova.callbackStatus, the message one value, and messageType tells how CordovaNative writes it
 * (1 string, 2 JSON, 3 number, 4 boolean, 5 null, 6 array buffer, 7 binary string).
 */
class PluginResult private constructor(val status: Int, val messageType: Int, val message: Any?) {

    enum class Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    var keepCallback = false

    constructor(status: Status) : this(status.ordinal, 5, null)
    constructor(status: Status, message: String) : this(status.ordinal, 1, message)
    constructor(status: Status, message: Int) : this(status.ordinal, 3, message)
    constructor(status: Status, message: JSONObject) : this(status.ordinal, 2, message)
    constructor(status: Status, message: JSONArray) : this(status.ordinal, 2, message)
    constructor(value: Long) : this(Status.OK.ordinal, 3, value)
    constructor(value: Boolean) : this(Status.OK.ordinal, 4, value)
    constructor(data: ByteArray, binaryString: Boolean) : this(Status.OK.ordinal, if (binaryString) 7 else 6, data)
}
