/*
 * Shows a scrolling list of console messages. The list starts with a string array passed in the
 * launching intent and grows whenever the base class delivers an intent with the
 * "NewMessage.WebConsole" action. An inner adapter reads the shared message list directly, and
 * each arrival triggers a refresh. A short toast appears on resume when there is nothing to show.
 */
package com.ralralio.cotg

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.objectiflune.captureonthego.R
import java.util.ArrayList

class WebConsole : BaseActivity() {
    /**
     * Backing store for the adapter; onCreate seeds it and handleMessage appends to it, and
     * nothing here removes entries.
     */
    private val messages =  ArrayList<String>()

    private lateinit var listAdapter: ConsoleAdapter

    private inner class ConsoleAdapter (private val inflater: LayoutInflater) : BaseAdapter() {
        override fun getCount(): Int {
            return messages.size
        }

        override fun getItem(i: Int): Any? {
            return messages[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(i: Int, convertView: View?, group: ViewGroup): View {
            var view: View? = convertView
            // Recycled rows are reused; the cast assumes the row layout's root view is a TextView.
            if (view == null)
                view = inflater.inflate(R.layout.webconsole_item, group, false)
            (view as TextView).text = getItem(i) as String?
            return view
        }
    }

    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)
        // Other actions are left to the base class's handling above.
        if ("NewMessage.WebConsole" == intent.action) {
            val msg = intent.getStringExtra("message")
            // Null or empty messages are dropped. listAdapter must already be set by onCreate
            // before a message arrives, or the lateinit access throws.
            if (msg != null && msg.isNotEmpty()) {
                messages.add(msg)
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        // Adds the action that handleMessage checks for to the filter the base class supplies.
        filter.addAction("NewMessage.WebConsole")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val messageIntent = intent
        // The initial messages are loaded before the adapter is created, so the first layout pass
        // already shows them.
        val messages = messageIntent.getStringArrayExtra("messages")
        if (messages != null)
            this.messages.addAll(messages.asList())

        setContentView(R.layout.webconsole)
        val inflater = LayoutInflater.from(this)
        val adapter = ConsoleAdapter(inflater)
        (findViewById<View>(R.id.list_view) as ListView).adapter = adapter
        listAdapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // The check runs on every resume, so the toast repeats each time the activity returns with
        // no messages.
        if (messages.isEmpty()) {
            Toast.makeText(this, "No message", 0).show()
        }
    }

}
