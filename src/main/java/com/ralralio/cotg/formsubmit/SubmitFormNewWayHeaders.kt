package com.ralralio.cotg.formsubmit

import model.BodySink

/**
 * Adds a single header, Content-Type, taken from the row.
 */
internal class SubmitFormNewWayHeaders(private val row: BodySink) : ((String, String) -> Unit) -> Unit {
    override fun invoke(addHeader: (String, String) -> Unit) {
        addHeader("Content-Type", row.contentType)
    }
}
