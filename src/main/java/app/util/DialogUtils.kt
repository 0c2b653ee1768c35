/*
 * Helpers that fill a DialogBuilder with a title and message, then run an optional block on it for
 * buttons or other settings. They return the builder rather than a shown dialog, so callers show
 * its dialog themselves.
 */
package app.util

import android.content.Context
import android.content.DialogInterface

object DialogUtils
{
    fun buildDialog(
        ctx: Context,
        messageId: Int,
        titleId: Int?,
        block: (DialogBuilder.() -> Unit)? = null
    ) = DialogBuilder( ctx ).apply {
        titleId?.also {
            builder.setTitle( it )
        }
        builder.setMessage( messageId )
        // Runs last, so the block can replace the title or message set above.
        block?.invoke( this )
    }

    fun buildMessageDialog(
        ctx: Context,
        message: String,
        title: CharSequence?,
        block: (DialogBuilder.() -> Unit)? = null
    ) = DialogBuilder( ctx ).apply {
        title?.also { builder.setTitle( it ) }
        builder.setMessage( message )
        block?.invoke( this )
    }

    fun buildSimpleMessageDialog(
        ctx: Context,
        message: String,
        block: (DialogBuilder.() -> Unit)? = null
    ) = buildMessageDialog( ctx, message, null, block )

    // A message dialog whose OK button runs onOk; Cancel just closes it.
    fun confirm(
        ctx: Context,
        message: String,
        title: CharSequence?,
        onOk: DialogInterface.OnClickListener
    ) = buildMessageDialog( ctx, message, title ) {
        builder.setPositiveButton( android.R.string.ok, onOk )
        builder.setNegativeButton( android.R.string.cancel, null )
    }

    // Adapts a Kotlin lambda to DialogInterface.OnCancelListener and passes the cancelled dialog
    // through.
    class CancelListener( private val block: (DialogInterface) -> Unit ) : DialogInterface.OnCancelListener
    {
        override fun onCancel( di: DialogInterface ) {
            block( di )
        }
    }
}
