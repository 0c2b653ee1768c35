/*
 * Shows log entries in a RecyclerView list and writes the same entries out as CSV. Each bind reads
 * the entries list and turns one entry into date, source, event, description and result text.
 * LogFormat supplies the description and the CSV helpers, and exportCsv hands the whole list to
 * OperationLogs.writeCsv. Callers replace entries and must then notify the adapter themselves,
 * because the property has no setter logic.
 */
package com.ralralio.cotg.logging

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.objectiflune.captureonthego.R
import app.common.themeColor
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

    /**
     * One formatter is created here and handed to every view holder, so all rows share it.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    var entries: List<LogEntry> = emptyList()

    init {
        // Stable ids come from LogEntry.id in getItemId, so entries need distinct ids for rows to
        // be matched across updates.
        setHasStableIds(true)
    }

    /**
     * Write the current entries as CSV to a new file in the app cache directory and return it.
     */
    fun exportCsv(context: Context): File {
        // Locale.US keeps the digits in the file name independent of the device locale, and the
        // name changes only once per second.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val exportFile = File(context.cacheDir, "logs-$timestamp.csv")
        // use closes the writer, flushing it, before the file is returned, even if writing throws.
        exportFile.outputStream().bufferedWriter().use { out ->
            OperationLogs.writeCsv(entries, out, context, true)
        }
        return exportFile
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemId(position: Int): Long {
        return entries[position].id
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = inflater.inflate(R.layout.logs_view_cell, parent, false)
        return LogViewHolder(view, dateFormat)
    }

    override fun onBindViewHolder(viewHolder: LogViewHolder, index: Int) {
        val entry = entries[index]
        val context = viewHolder.itemView.context
        viewHolder.dateText.text = viewHolder.dateFormat.format(entry.time)
        viewHolder.sourceText.text = context.getString(entry.source.textRessource)
        viewHolder.eventText.text = context.getString(entry.action.textRessource)
        viewHolder.descriptionText.text = LogFormat.describeEntry(entry, context)
        // Codes S and E show as an indented check mark or cross, and any other code is shown as
        // its raw text.
        viewHolder.resultText.text = when (entry.result) {
            "S" -> "    \u2713"
            "E" -> "    \u2717"
            else -> entry.result
        }
        // Same branch as above: green for S, dark red for E, otherwise the theme's primary text
        // color with 0 as the fallback.
        viewHolder.resultText.setTextColor(when (entry.result) {
            "S" -> Color.rgb(0x30, 0x88, 0x00)
            "E" -> Color.rgb(0x88, 0x00, 0x00)
            else -> context.themeColor(android.R.attr.textColorPrimary, 0)
        })
    }

    class LogViewHolder(view: View, dateFormat: SimpleDateFormat) : RecyclerView.ViewHolder(view) {

        val dateFormat: DateFormat = dateFormat
        val dateText: TextView = itemView.findViewById(R.id.txtDateTime)
        val sourceText: TextView = itemView.findViewById(R.id.txtSource)
        val eventText: TextView = itemView.findViewById(R.id.txtEvent)
        val descriptionText: TextView = itemView.findViewById(R.id.txtDescription)
        val resultText: TextView = itemView.findViewById(R.id.txtResult)
    }

    /**
     * Text helpers for log entries.
     */
    object LogFormat {

        /**
         * Quotes the value when it contains a comma, a quote or a newline, doubling inner quotes.
         */
        fun escapeCsv(value: String): String =
            if (value.indexOfAny(charArrayOf(',', '"', '\n')) >= 0) {
                // The capacity covers only the two outer quotes and each doubled inner quote grows
                // the builder, so a"b,c becomes "a""b,c".
                buildString(value.length + 2) {
                    append('"')
                    for (c in value) {
                        if (c == '"') append('"')
                        append(c)
                    }
                    append('"')
                }
            } else {
                value
            }

        fun describeEntry(entry: LogEntry, context: Context): String =
            if (entry.action == LogAction.LIST) {
                // List entries have their description inserted into the log_list_description
                // string resource, and other actions show it unchanged.
                context.getString(R.string.log_list_description, entry.description)
            } else {
                entry.description
            }

        fun resultLabel(entry: LogEntry): String =
            when (entry.result) {
                "S" -> "OK"
                "E" -> "Error"
                else -> entry.result
            }
    }
}
