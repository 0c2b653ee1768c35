/*
 * Pairs each log source with an integer code and a display string resource, with NA using code 0.
 * The companion's get operator finds the entry for a code, e.g. LogSource[4] gives SERVER_PUSH.
 */
package com.ralralio.cotg.logging

import com.objectiflune.captureonthego.R

enum class LogSource(val value: Int, val textRessource: Int)
{
    NA(0, R.string.log_source_empty),
    USER_ACTION(1, R.string.log_source_user_action),
    SCHEDULED(2, R.string.log_source_scheduled),
    RETRY(3, R.string.log_source_retry),
    SERVER_PUSH(4, R.string.log_source_server_push),
    SERVER_REQUEST(5, R.string.log_source_server_request),
    FORM(6, R.string.log_source_form),
    EXTERNAL(7, R.string.log_source_external)
    ;

    companion object {
        private val valueMap = LogSource.values().associate { it.value to it }
        /**
         * The map is keyed by code, so an unknown code such as 8 yields null.
         */
        operator fun get(value: Int) = valueMap[value]
    }
}
