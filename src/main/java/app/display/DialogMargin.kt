package app.display

import android.content.Context
import android.util.TypedValue

/** The side margin of an alert dialog's content, in px: the theme's dialogPreferredPadding, else 24dp. */
fun getDialogMargin(context: Context): Int {
    val value = TypedValue()
    if (context.theme.resolveAttribute(androidx.appcompat.R.attr.dialogPreferredPadding, value, true))
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    return (24 * context.resources.displayMetrics.density).toInt()
}
