package app.util

import android.content.Context
import android.content.DialogInterface

object DialogUtils
{
    // The title is set only when titleId is non-null. block runs last, so it can override the
    // title and message.
    fun Context.buildDialog(
        messageId: Int,
        titleId: Int?,
        block: ((DialogBuilder) -> Unit)? = null
    ) = DialogBuilder( this ).apply {
        titleId?.also {
            builder.setTitle( it )
        }
        builder.setMessage( messageId )
        block?.invoke( this )
    }

    fun Context.buildMessageDialog(
        message: String,
        title: CharSequence?,
        block: ((DialogBuilder) -> Unit)? = null
    ) = DialogBuilder( this ).apply {
        title?.also { builder.setTitle( it ) }
        builder.setMessage( message )
        block?.invoke( this )
    }

    // Builds a message dialog with no title.
    fun Context.buildSimpleMessageDialog(
        message: String,
        block: ((DialogBuilder) -> Unit)? = null
    ) = buildMessageDialog( message, null, block )

    // Adapts a lambda to DialogInterface.OnCancelListener.
    class CancelListener( private val block: (DialogInterface) -> Unit ) : DialogInterface.OnCancelListener
    {
        override fun onCancel( di: DialogInterface ) {
            block( di )
        }
    }
}
