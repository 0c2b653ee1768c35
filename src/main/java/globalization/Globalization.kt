/*
 * Serves the page's locale actions by filling one JSONObject per action name and sending it as
 * success, with the action's arguments read from the first element of args. The date and number
 * actions share dateFormat and numberFormat, which pick a java.text formatter from the options
 * object on every call, so no state is kept between calls. A parse failure or a formatter without
 * a pattern sends an error object built by error() and returns at once. An
 * IllegalArgumentException from any action sends the formatting error instead, and an unknown
 * action returns false before anything is sent.
 */
package globalization

import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's locale services: language and locale names, dates and numbers to and from text in the
 * device's locale, date patterns and names, daylight saving and the first day of the week. Errors
 * are {code, message}, code 1 for formatting, 2 for parsing, 3 for patterns.
 */
class Globalization(cordova: CordovaHost) : CordovaPluginBase(cordova) {

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    // Options sit nested under the first argument's "options" key; a missing argument or key gives
    // an empty object, so every option falls to its default branch below.
    val options = args.optJSONObject(0)?.optJSONObject("options") ?: JSONObject()
    val result = JSONObject()
    try {
      when (action) {
        "getPreferredLanguage", "getLocaleName" -> result.put("value", Locale.getDefault().toLanguageTag())
        "dateToString" -> result.put("value", dateFormat(options).format(Date(args.getJSONObject(0).getLong("date"))))
        "stringToDate" -> {
          val date = try {
            // The text is read with the same formatter dateToString would use for these options; a
            // ParseException ends the action with code 2 rather than the outer formatting error.
            dateFormat(options).parse(args.getJSONObject(0).getString("dateString"))!!
          } catch (e: ParseException) {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, error(PARSING_ERROR, "Parsing error")))
            return true
          }
          // Fields are read in the device's default time zone, and MONTH is zero-based, so May
          // comes back as 4.
          val calendar = Calendar.getInstance().apply { time = date }
          result.put("year", calendar.get(Calendar.YEAR))
          result.put("month", calendar.get(Calendar.MONTH))
          result.put("day", calendar.get(Calendar.DAY_OF_MONTH))
          result.put("hour", calendar.get(Calendar.HOUR_OF_DAY))
          result.put("minute", calendar.get(Calendar.MINUTE))
          result.put("second", calendar.get(Calendar.SECOND))
          result.put("millisecond", calendar.get(Calendar.MILLISECOND))
        }
        "getDatePattern" -> {
          // Only a SimpleDateFormat exposes its pattern, so any other DateFormat the factory
          // returns is reported as the pattern error, code 3.
          val format = dateFormat(options) as? SimpleDateFormat
          if (format == null) {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, error(PATTERN_ERROR, "Pattern error")))
            return true
          }
          val zone = TimeZone.getDefault()
          result.put("pattern", format.toPattern())
          // The zone name is the short daylight or standard one depending on whether daylight time
          // is in force right now.
          result.put("timezone", zone.getDisplayName(zone.inDaylightTime(Date()), TimeZone.SHORT))
          // Offsets go out in seconds: a raw offset of 3600000 ms becomes 3600, and dstSavings is
          // 0 for a zone without daylight time.
          result.put("utc_offset", zone.rawOffset / 1000)
          result.put("dst_offset", zone.dstSavings / 1000)
        }
        "getDateNames" -> {
          val symbols = DateFormatSymbols.getInstance()
          val narrow = options.optString("type") == "narrow"
          // Any item other than "days" gives months, and "narrow" picks the short names. The
          // filter drops empty entries, such as the unused slot 0 of the weekday arrays and the
          // empty thirteenth slot of Gregorian month arrays.
          val names = if (options.optString("item") == "days") {
            (if (narrow) symbols.shortWeekdays else symbols.weekdays).filter { it.isNotEmpty() }
          } else {
            (if (narrow) symbols.shortMonths else symbols.months).filter { it.isNotEmpty() }
          }
          result.put("value", JSONArray(names))
        }
        "isDayLightSavingsTime" -> result.put("dst", TimeZone.getDefault().inDaylightTime(Date(args.getJSONObject(0).getLong("date"))))
        "getFirstDayOfWeek" -> result.put("value", Calendar.getInstance().firstDayOfWeek)
        "numberToString" -> result.put("value", numberFormat(options).format(args.getJSONObject(0).getDouble("number")))
        "stringToNumber" -> {
          val number = try {
            numberFormat(options).parse(args.getJSONObject(0).getString("numberString"))!!
          } catch (e: ParseException) {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, error(PARSING_ERROR, "Parsing error")))
            return true
          }
          result.put("value", number.toDouble())
        }
        else -> return false
      }
    } catch (e: IllegalArgumentException) {
      // Any IllegalArgumentException raised inside an action is reported with code 1, whichever
      // action it came from; a JSONException is not caught here and leaves the method.
      callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, error(FORMATTING_ERROR, "Formatting error")))
      return true
    }
    callbackContext.success(result)
    return true
  }

  /**
   * Builds the {code, message} object that every error result carries.
   */
  private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

  /** options.formatLength short, medium, long or full; options.selector date, time or date and time. */
  private fun dateFormat(options: JSONObject): DateFormat {
    // Any formatLength other than the three names, including a missing one, gives SHORT.
    val style = when (options.optString("formatLength")) {
      "medium" -> DateFormat.MEDIUM
      "long" -> DateFormat.LONG
      "full" -> DateFormat.FULL
      else -> DateFormat.SHORT
    }
    // Any selector other than "date" or "time", including a missing one, gets a date-and-time
    // formatter using the same style for both parts.
    return when (options.optString("selector")) {
      "date" -> DateFormat.getDateInstance(style)
      "time" -> DateFormat.getTimeInstance(style)
      else -> DateFormat.getDateTimeInstance(style, style)
    }
  }

  /** options.type decimal, percent or currency. */
  private fun numberFormat(options: JSONObject): NumberFormat = when (options.optString("type")) {
    "percent" -> NumberFormat.getPercentInstance()
    "currency" -> NumberFormat.getCurrencyInstance()
    else -> NumberFormat.getNumberInstance()
  }

  companion object {
    const val FORMATTING_ERROR = 1
    const val PARSING_ERROR = 2
    const val PATTERN_ERROR = 3
  }
}
