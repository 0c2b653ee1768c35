/*
 * Configures a dialog that cannot be cancelled and closes with an OK button that does nothing.
 */
package com.ralralio.cotg.remote

import app.util.DialogBuilder
import app.ui.NoOpClickListener

internal val checkServerAuthorizationAlert: DialogBuilder.() -> Unit = {
    builder.setCancelable(false)
    builder.setPositiveButton(android.R.string.ok, NoOpClickListener())
}
