/*
 * Pairs each kind of logged action with an integer code and a display string resource. The
 * companion's get operator turns a code back into its entry and returns null for codes with no
 * entry.
 */
package com.ralralio.cotg.logging

import com.objectiflune.captureonthego.R

enum class LogAction(val value: Int, val textRessource: Int) {
    LOGIN(1, R.string.log_action_login),
    LOGOUT(2, R.string.log_action_logout),
    LIST(3, R.string.log_action_list),
    SUBMIT(4, R.string.log_action_submit),
    DOWNLOAD(5, R.string.log_action_download),
    DELETE(6, R.string.log_action_delete),
    ERROR(7, R.string.log_action_error)
    ;

    companion object {
        private val valueMap = LogAction.values().associate { it.value to it }
        operator fun get(value: Int) = valueMap[value]
    }
}
