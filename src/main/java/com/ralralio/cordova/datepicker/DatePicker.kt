/*
 * Handles the "show" action by opening a native date or time dialog prefilled from the page's
 * arguments. The showing flag drops new requests while a launch is in progress. The arguments are
 * the mode, a date string and optional bounds given in epoch milliseconds. The listener classes
 * answer the page: a date comes back as "year/month/day" with a 1-based month, and a time comes
 * back as a GMT timestamp on the current day.
 */
package com.ralralio.cordova.datepicker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.TimePicker
import app.dialog.CallbackCancelListener
import app.dialog.CancelClickListener
import app.dialog.IgnoreKeyListener
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import cordova.webview.CordovaHost
import cordova.webview.activity
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DatePicker(cordova: CordovaHost) : CordovaPluginBase(cordova) {
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "show" -> {
        // While showing is set, a repeated request is dropped without any callback but still
        // returns true.
        if (!showing) {
          showing = true
          cordova.executor.launch {
            try {
              showDialog(args, callbackContext)
            } finally {
              showing = false
            }
          }
        }
      }
      else -> return false
    }
    return true
  }

  fun showDialog(args: JSONArray, callbackContext: CallbackContext) {
    val context = cordova.activity
    // The date string must hold five slash-separated integers: year, 1-based month, day, hour and
    // minute. Fewer tokens or non-numeric parts throw before any dialog opens.
    val strMode = args.getString(0)
    val strDate = args.getString(1)
    val tokens = strDate.split('/')
    val year = tokens[0].toInt()
    val month = tokens[1].toInt()
    val day = tokens[2].toInt()
    val hour = tokens[3].toInt()
    val minutes = tokens[4].toInt()
    // A value of 0 or less means no bound.
    val minDate = args.optLong(2, 0L)
    val maxDate = args.optLong(3, 0L)
    val mode = strMode.lowercase(Locale.ROOT)
    // A mode other than "time" or "date" shows nothing and never calls back.
    when (mode) {
      "time" -> {
        val timeSetListener = TimeSetListener(callbackContext)
        // The false argument selects the 12-hour view.
        val timePickerDialog = TimePickerDialog(context, timeSetListener, hour, minutes, false)
        timePickerDialog.setCancelable(true)
        timePickerDialog.setCanceledOnTouchOutside(false)
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), CancelClickListener(callbackContext))
        timePickerDialog.setOnKeyListener(IgnoreKeyListener())
        timePickerDialog.show()
      }
      "date" -> {
        val dateSetListener = DateSetListener(callbackContext)
        // DatePickerDialog counts months from 0, so a month of 1 from the page opens on index 0.
        val datePickerDialog = DatePickerDialog(context, dateSetListener, year, month - 1, day)
        val datePicker = datePickerDialog.datePicker
        if (minDate > 0) {
          datePicker.minDate = minDate
        }
        // The maximum is applied only when it is later than the minimum. With no minimum (0), any
        // positive maximum is applied.
        if (maxDate > 0 && maxDate > minDate) {
          datePicker.maxDate = maxDate
        }
        datePickerDialog.setCancelable(true)
        datePickerDialog.setCanceledOnTouchOutside(false)
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), CallbackCancelListener(callbackContext))
        datePickerDialog.setOnKeyListener(IgnoreKeyListener())
        datePickerDialog.show()
      }
    }
  }

  var showing: Boolean = false

  class DateSetListener(private val callbackContext: CallbackContext) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: android.widget.DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
      // monthOfYear is 0-based, so 11 is reported as 12; the parts are not zero-padded.
      val toReturn = "$year/${monthOfYear + 1}/$dayOfMonth"
      callbackContext.success(toReturn)
    }
  }

  class TimeSetListener(private val callbackContext: CallbackContext) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
      // The date part is today's. Converting to GMT shifts the hour, so 14:05 in a UTC+2 zone is
      // returned as T12:05:00Z.
      val cal = Calendar.getInstance(TimeZone.getDefault())
      cal[Calendar.HOUR_OF_DAY] = hourOfDay
      cal[Calendar.MINUTE] = minute
      cal[Calendar.SECOND] = 0
      val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also { it.timeZone = TimeZone.getTimeZone("GMT") }
      val toReturn = iso.format(cal.time)
      callbackContext.success(toReturn)
    }
  }
}
