package app.common

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * The global error sink: set by the Application to report caught failures, or left null.
 */
var exceptionReporter: ((Throwable) -> Unit)? = null

/**
 * The colour of a theme attribute, or [def] when the theme does not set it.
 */
fun Context.themeColor(attr: Int, def: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) {
        if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
    } else def
}
