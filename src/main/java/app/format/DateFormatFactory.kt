package app.format

import java.text.DateFormat

/**
 * Date formats of the device's locale by kind ("date", or "date and time") and length ("short",
 * "medium", "long", "full").
 */
object DateFormatFactory {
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
