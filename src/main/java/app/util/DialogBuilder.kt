/*
 * Wraps an AlertDialog.Builder; dialog is created on first access, so configure builder before
 * reading it.
 */
package app.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

class DialogBuilder( ctx: Context )
{
    val builder = AlertDialog.Builder( ctx )
    val dialog: AlertDialog by lazy { builder.create() }
}
