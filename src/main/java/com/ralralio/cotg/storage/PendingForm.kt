package com.ralralio.cotg.storage

import java.util.Date

/** One row of the form outbox (table PendingFormV4): a submission waiting to be sent. */
data class PendingForm(
    val id: Long,
    val bundleId: String,
    val owner: String,
    val title: String?,
    val action: String,
    val method: String,
    /** The content type the body is sent with (column Encryption). */
    val encryption: String,
    val dataFile: String?,
    val data: String?,
    val eResult: Int,
    val queueTime: Date,
    val lastSubmit: Date?,
)
