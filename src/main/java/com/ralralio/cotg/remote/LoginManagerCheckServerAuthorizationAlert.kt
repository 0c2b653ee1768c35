package com.ralralio.cotg.remote

import app.util.DialogBuilder
import ui.OkButtonListener

/**
 * The alert cannot be cancelled, so only its OK button closes it.
 */
private val checkServerAuthorizationAlert: DialogBuilder.() -> Unit = {
    builder.setCancelable(false)
    builder.setPositiveButton(android.R.string.ok, OkButtonListener())
}
