package app.format

import java.text.DateFormat

object DateFormatFactory {
    /** kind "date" or "date and time"; length "short", "medium", "long" or "full". */
    fun createDateFormat(kind: String, length: String): DateFormat {
        val style = when (length) {
            "short" -> DateFormat.SHORT
            "long" -> DateFormat.LONG
            "full" -> DateFormat.FULL
            else -> DateFormat.MEDIUM
        }
        return if (kind == "date") DateFormat.getDateInstance(style) else DateFormat.getDateTimeInstance(style, style)
    }
}
