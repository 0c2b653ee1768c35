package com.ralralio.cotg.library

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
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
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.ui2.FilterCheckListener
import com.objectiflune.captureonthego.R

/**
 * Lets the user change the filtered items through a checklist.
 * The fragment manages a callback to notify the target to change the
 * content of displayed data.
 */
class FilterDialogFragment : DialogFragment() {

    private var checkBoxes: Array<CheckBox>? = null

    /**
     * The three arrays below are read together by the same index k, so they must stay the same
     * length and order. statusOrder's size sets the number of rows.
     */
    companion object {
        /**
         * Order for checkboxes filters if shown in a progressive list.
         */
        @JvmField
        val statusOrder = intArrayOf(0, 1, 2, 4, 3)

        /**
         * Text labels for item status filters.
         */
        private val filterLabels = intArrayOf(
                R.string.filter_unopened,
                R.string.filter_opened,
                R.string.filter_queued,
                R.string.filter_failed,
                R.string.filter_submitted)

        /**
         * Status icons for item status filters.
         */
        private val filterIcons = intArrayOf(
                R.drawable.emblem_empty,
                R.drawable.emblem_filled,
                R.drawable.emblem_attention,
                R.drawable.emblem_failed,
                R.drawable.emblem_checked)
    }

    /**
     * Adds checkboxes with customized labels to the given layout and stores them
     * for later reference and communication.
     * @param root Layout where to place the checkboxes.
     * @param i Inflater for the layout.
     */
    private fun buildFilterItems(root: LinearLayout, i: LayoutInflater) {
        val checkList = mutableListOf<CheckBox>()
        val res = root.resources
        // The row index k is read from the "filters" argument; onFilterToggled reports the row's
        // status bit, statusOrder[k].
        for (k in statusOrder.indices) {
            val itemLayout = i.inflate(R.layout.list_item_checkbox, root, false)
            val label = itemLayout.findViewById<TextView>(R.id.label)
            label.setText(filterLabels[k])
            val resource = filterIcons[k]
            // Build the drawable customized for this item
            val icon: Drawable? = if (resource == 0) {
                null
            } else {
                ResourcesCompat.getDrawable(res, resource, null)?.apply {
                    // Bounds must be set, because setCompoundDrawablesRelative does not draw a
                    // drawable without them.
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
            }
            label.setCompoundDrawablesRelative(icon, null, null, null)
            val checkbox = itemLayout.findViewById<CheckBox>(R.id.checkbox)
            root.addView(itemLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            // Tap on the row toggle the primary checkbox
            itemLayout.setOnClickListener { checkbox.toggle() }
            checkList.add(checkbox)
        }
        // The checkboxes are kept so onViewStateRestored can set their values and listeners after
        // they are built.
        checkBoxes = checkList.toTypedArray()
    }

    /**
     * Interface for the calling parent that wants to respond to filtering actions.
     */
    interface FilterListener {
        /**
         * Invoked when all filters are enabled.
         */
        fun onFiltersReset()

        /**
         * Invoked when a single filter has changed state.
         * @param k Status bit of the modified filter.
         * @param v New filter value.
         */
        fun onFilterToggled(k: Int, v: Boolean)
    }

    /**
     * Creates the user filter dialog.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Create the main container where to put filter items
        val i = LayoutInflater.from(requireActivity())
        // The layout is inflated without a parent because the dialog takes it through setView.
        val layout = i.inflate(R.layout.library_filter_fragment, null, false) as LinearLayout

        // Place filter checkboxes
        buildFilterItems(layout, i)

        // Restore the checkbox state
        onViewStateRestored(savedInstanceState)

        // Prepare the popup dialog
        val act = requireActivity()
        return AlertDialog.Builder(act)
                .setView(layout)
                .create()
    }

    /**
     * Creates a fragment view to show at a popup location.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When shown as a dialog, the content comes from onCreateDialog
        if (dialog != null) {
            // In dialog form, returning null leaves the content built in onCreateDialog, so the
            // checkboxes are not created twice.
            return null
        }

        // Main layout container
        val res = resources
        val list = inflater.inflate(R.layout.library_filter_fragment, container, false) as LinearLayout

        // Place filter checkboxes
        buildFilterItems(list, inflater)

        // Position of the popup window
        val params = FrameLayout.LayoutParams(
                list.resources.getDimensionPixelSize(R.dimen.popup_menu_width), FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.TOP
            val dim4 = res.getDimensionPixelSize(R.dimen.margin_4)
            val dim6 = res.getDimensionPixelSize(R.dimen.margin_6)
            setMargins(dim6, dim4, dim6, dim4)
        }

        // Outer frame with transparent background to intercept outer clicks
        return FrameLayout(inflater.context).apply {
            // A tap on the surrounding frame dismisses the popup. Taps on rows are consumed by
            // their own click listeners.
            setOnClickListener { dismiss() }
            addView(list, params)
        }
    }

    /**
     * Prevents leaking the view holder.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The checkbox views are dropped so the fragment keeps no reference to them after its view
        // is destroyed.
        checkBoxes = null
    }

    /**
     * Sizes the dialog window to the width of a popup menu.
     */
    override fun onStart() {
        super.onStart()
        // The dialog window is forced to the same width as the popup form.
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.popup_menu_width), LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Loads the value of the filters from the arguments, all of them enabled when missing.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Restore the filter checkboxes
        super.onViewStateRestored(savedInstanceState)
        // This does nothing until the checkboxes exist. Values come from the "filters" argument,
        // not from the saved state.
        val checkList = checkBoxes ?: return
        val filters = arguments?.getBooleanArray("filters")?.let {
            // An array of the wrong length is ignored and every filter is enabled. For example, a
            // 3-element array gives five true values.
            if (it.size == statusOrder.size) it else null
        } ?: BooleanArray(statusOrder.size) { true }
        for (k in filters.indices) {
            // The value is set before the listener is attached, so restoring a box does not report
            // a toggle.
            checkList[k].isChecked = filters[k]
            // Each toggle is written back into the filters array. The activity is told only if it
            // implements FilterListener; otherwise the change stays local. It gets the row's status
            // bit, not the row index.
            checkList[k].setOnCheckedChangeListener(FilterCheckListener(filters, k, this))
        }
    }
}
