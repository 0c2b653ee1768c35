/*
 * Presents the search option toggles either as an AlertDialog or as a panel anchored top-end
 * inside a FrameLayout. Both paths inflate the same options layout and call addOptions, which
 * appends one checkbox row per entry of FLAG_VALUES and records each checkbox in checkBoxes in
 * index order. onViewStateRestored then reads the "flags" bitmask from the arguments, checks each
 * box whose bit is set and attaches a SearchOptionCheckListener carrying that box's index.
 * checkBoxes must be filled before that restore step runs, or no box is set.
 */
package com.ralralio.cotg.viewer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.listener.SwitchClickListener
import app.ui.NavigationClickListener
import app.util.RalralioActivity
import app.viewer.listeners.SearchOptionCheckListener
import com.objectiflune.captureonthego.R

class SearchOptionsFragment : DialogFragment() {

    interface OnSearchOptionListener {
        fun onOptionChanged(option: Int)
        fun onDismissed()
    }

    /**
     * Holds the checkboxes in FLAG_VALUES order, so position i stands for bit FLAG_VALUES[i];
     * addOptions only ever appends to it.
     */
    private val checkBoxes: MutableList<CheckBox> = ArrayList()

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val dialogBuilder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)

        val optionsView = inflater.inflate(R.layout.viewer_search_options,
            null, false) as LinearLayout
        addOptions(optionsView, inflater)

        // Called by hand after addOptions so the boxes show the argument flags before the dialog
        // is built; run earlier, it would find an empty list and set nothing.
        onViewStateRestored(savedInstanceState)
        dialogBuilder.setView(optionsView)
        return dialogBuilder.create()
    }

    private fun addOptions(optionsView: LinearLayout, inflater: LayoutInflater) {
        // LABEL_IDS is read with the same index, so both arrays must keep the same length and
        // order.
        for (index in FLAG_VALUES.indices) {
            val anOption = inflater.inflate(R.layout.list_item_checkbox, optionsView, false)
            val checkbox = anOption.findViewById<CheckBox>(R.id.checkbox)
            anOption.findViewById<TextView>(R.id.label).setText(LABEL_IDS[index])
            anOption.setOnClickListener(SwitchClickListener(9,
                checkbox))
            optionsView.addView(anOption, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            checkBoxes.add(checkbox)
        }
    }

    /**
     * Returns no view when a dialog exists, since the dialog already holds the options; otherwise
     * builds the panel inside a FrameLayout whose own click goes to a NavigationClickListener
     * given this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return if (dialog != null) {
            null
        } else {
            val view = inflater.inflate(R.layout.viewer_search_options, container, false)
            val optionsView = view as LinearLayout
            addOptions(optionsView, inflater)

            val dimmer = FrameLayout(inflater.context)
            dimmer.setOnClickListener(NavigationClickListener(9,
                this))

            val activity: Activity? = activity
            val dialogLayoutParams = FrameLayout.LayoutParams(
                optionsView.resources.getDimensionPixelSize(R.dimen.popup_menu_width),
                LinearLayout.LayoutParams.WRAP_CONTENT)
            dialogLayoutParams.gravity = Gravity.TOP or Gravity.END
            if (activity is RalralioActivity) {
                val ralralioActivity = activity
                // The panel sits below the toolbar as measured now; without a RalralioActivity or a
                // toolbar it sits at the top.
                dialogLayoutParams.topMargin = ralralioActivity.toolbar?.height ?: 0
            }
            dimmer.addView(optionsView, dialogLayoutParams)
            dimmer
        }
    }

    override fun onStart() {
        super.onStart()

        // On the dialog path the window takes popup_menu_width, the same width the panel gets in
        // onCreateView, and its height follows the content.
        if (getDialog() != null) {
            val dialogWindow = dialog?.window
            dialogWindow?.setLayout(resources.getDimensionPixelSize(R.dimen.popup_menu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val args = arguments
        val options = args?.getInt("flags") ?: 0
        for (i in checkBoxes.indices) {
            val checkbox = checkBoxes[i]
            // Kotlin's infix and binds tighter than !=, so this tests one bit: with flags 5, boxes
            // 0 and 2 are checked (5 and 1 = 1, 5 and 4 = 4) and box 1 is not (5 and 2 = 0).
            // Missing arguments or a missing key give 0, which leaves every box unchecked.
            checkbox.isChecked = options and FLAG_VALUES[i] != 0
            checkbox.setOnCheckedChangeListener(SearchOptionCheckListener(this, i))
        }
    }

    companion object {

        @JvmField
        val LABEL_IDS = intArrayOf(R.string.case_sensitive, R.string.whole_word_only,
            R.string.accent_sensitive)
        /**
         * Bit values paired by index with LABEL_IDS and checkBoxes.
         */
        @JvmField
        val FLAG_VALUES = intArrayOf(1, 2, 4)
    }
}
