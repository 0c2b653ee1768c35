package com.ralralio.cotg.formsubmit

import com.ralralio.cotg.storage.PendingForm

/**
 * Adds exactly one header through the given callback: Content-Type, taken from the row's
 * encryption value.
 */
internal class SubmitFormNewWayHeaders(private val row: PendingForm) : ((String, String) -> Unit) -> Unit {
    override fun invoke(addHeader: (String, String) -> Unit) {
        addHeader("Content-Type", row.encryption)
    }
}
