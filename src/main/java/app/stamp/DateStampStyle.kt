/*
 * Turns three stamp-style strings into fixed values at construction: a DateFormat, an alignment
 * bitmask and a text size ratio. The DateFormat is picked from shorthand codes or built from a
 * pattern. All three are vals, so none of them is recomputed later.
 */
package app.stamp

import app.format.DateFormatFactory
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class DateStampStyle(
    format: String,
    align: String,
    fontSize: String,
) {
    /**
     * One to four lowercase l's give a date-only format of growing length, and the uppercase forms
     * give date and time. Any other string is used as a SimpleDateFormat pattern in the default
     * locale, which throws IllegalArgumentException if the pattern is invalid.
     */
    val dateFormat: DateFormat = when (format) {
        "l" -> DateFormatFactory.createDateFormat("date", "short")
        "ll" -> DateFormatFactory.createDateFormat("date", "medium")
        "lll" -> DateFormatFactory.createDateFormat("date", "long")
        "llll" -> DateFormatFactory.createDateFormat("date", "full")
        "L" -> DateFormatFactory.createDateFormat("date and time", "short")
        "LL" -> DateFormatFactory.createDateFormat("date and time", "medium")
        "LLL" -> DateFormatFactory.createDateFormat("date and time", "long")
        "LLLL" -> DateFormatFactory.createDateFormat("date and time", "full")
        else -> SimpleDateFormat(format, Locale.getDefault())
    }

    // Alignment bits: 0x07 horizontal (1 left, 2 right, 4 center),
    // 0x70 vertical (0x10 top, 0x20 bottom, 0x40 middle)
    val gravity: Int = run {
        var gravity = 0x21 // bottom | left
        // Each token clears its group's bits before setting its own, so the last token in each
        // group wins and unknown tokens change nothing; e.g. "center|top" goes from 0x21 to 0x24
        // to 0x14.
        for (part in align.split('|')) {
            when (part.lowercase()) {
                "left" -> {
                    gravity = gravity and 7.inv()
                    gravity = gravity or 1
                }
                "center" -> {
                    gravity = gravity and 7.inv()
                    gravity = gravity or 4
                }
                "right" -> {
                    gravity = gravity and 7.inv()
                    gravity = gravity or 2
                }
                "top" -> {
                    gravity = gravity and 0x70.inv()
                    gravity = gravity or 0x10
                }
                "middle" -> {
                    gravity = gravity and 0x70.inv()
                    gravity = gravity or 0x40
                }
                "bottom" -> {
                    gravity = gravity and 0x70.inv()
                    gravity = gravity or 0x20
                }
            }
        }
        gravity
    }
    /**
     * Any value other than small or large, the empty string included, falls back to 0.04.
     */
    val textSizeRatio: Float = when (fontSize.lowercase()) {
        "small" -> 0.02f
        "large" -> 0.06f
        else -> 0.04f
    }
}
