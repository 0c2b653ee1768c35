/*
 * Shows a sort-order picker, either as an AlertDialog or embedded as a popup view. It is built
 * from parallel arrays: each radio row has a label in labelIds, a forward code in orderValues and
 * a reversed code in altOrderValues. buildSortOptions inflates the rows and two checkboxes, one
 * for reverse order and one for tagged-first. onViewStateRestored then selects them from the
 * "sortOrder" and "tagFirst" arguments and attaches the listeners. Each change writes the new code
 * and flag back into the arguments and reports them to the host activity if it implements
 * SortDelegate.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.ui2.CheckboxClickDelegate
import com.objectiflune.captureonthego.R

/***
 * A helper class for simplifying creation of a "sort by" popup menu.
 */
@SuppressLint("ValidFragment")
open class SortFragment(
    private val orderValues: IntArray = intArrayOf(),
    private val altOrderValues: IntArray = intArrayOf(),
    private val labelIds: IntArray = intArrayOf()
): DialogFragment() {

    /**
     * Implemented by the host activity to receive the chosen sort code and tagged-first flag.
     */
    interface SortDelegate {
        fun onSortChanged(sortOrder: Int, tagFirst: Boolean)
    }

    companion object {
        /**
         * Radio IDs by row index, which caps the options at nine; a listener maps a checked ID
         * back to its position with indexOf.
         */
        val ITEM_IDS = intArrayOf(
            R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4,
            R.id.item_5, R.id.item_6, R.id.item_7, R.id.item_8,
            R.id.item_9
        )
    }

    /**
     * These views are null until buildSortOptions runs, and radioGroup and reverseCheckBox are
     * cleared again in onDestroyView.
     */
    private var radioGroup: RadioGroup? = null
    private var reverseCheckBox: CheckBox? = null
    private var tagFirstCheckBox: CheckBox? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val inflater = LayoutInflater.from(activity)
        val topView = inflater
            .inflate(R.layout.sort_fragment, null, false)
            as LinearLayout
        buildSortOptions(topView, inflater)
        // Called by hand because the views only exist from this point on. The checked state is
        // restored and the listeners are attached before the dialog is shown.
        onViewStateRestored(savedInstanceState)
        return AlertDialog.Builder(activity)
            .setView(topView)
            .create()
    }

    fun buildSortOptions(topView: LinearLayout, inflater: LayoutInflater) {
        val radioGroup = topView.findViewById<View>(R.id.radio_group) as RadioGroup

        // labelIds must have at least as many entries as orderValues, and orderValues at most
        // nine, or indexing throws.
        for (j in 0 until orderValues.size) {
            val item = inflater.inflate(R.layout.list_item_radio, radioGroup, false)
            item.findViewById<TextView>(R.id.label).setText(labelIds[j])
            val radio = item.findViewById<RadioButton>(R.id.radio)
            val id = ITEM_IDS[j]
            radio.id = id
            radioGroup.addView(item,
                RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT))
            item.setOnClickListener { _: View -> radioGroup.check(id) }
            // The radio sits inside the inflated row rather than directly in the RadioGroup, so a
            // direct tap is passed on to check(id). This makes the group record the selection and
            // clear the previous one.
            radio.setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->
                if (checked) { radioGroup.check(id) }
            }
        }
        this.radioGroup = radioGroup
        val reverseItem =
            inflater.inflate(R.layout.list_item_checkbox, topView, false)
        val reverseCheckBox = reverseItem.findViewById<View>(R.id.checkbox) as CheckBox
        reverseItem.findViewById<TextView>(R.id.label).setText(R.string.sort_reverse_order)
        reverseItem.setOnClickListener(CheckboxClickDelegate(reverseCheckBox, 1))
        this.reverseCheckBox = reverseCheckBox
        topView.addView(reverseItem,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        val tagItem =
            inflater.inflate(R.layout.list_item_checkbox, topView, false)
        val tagFirstCheckBox = tagItem.findViewById<View>(R.id.checkbox) as CheckBox
        tagItem.findViewById<TextView>(R.id.label).setText(R.string.sort_tagged_first)
        tagItem.setOnClickListener(CheckboxClickDelegate(tagFirstCheckBox, 1))
        this.tagFirstCheckBox = tagFirstCheckBox
        topView.addView(tagItem,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Returns null when the fragment is detached; it logs a warning only when an attached activity
     * lacks the interface.
     */
    fun getDelegate(): SortDelegate? {
        val activity = activity
        return if (activity is SortDelegate) activity else {
            if (activity != null) {
                Log.w("SortFragment",  "The parent activity should implement SortFragment.Delegate")
            }
            null
        }
    }

    /**
     * Keeping the choice in the arguments lets the framework hold it across recreation, so
     * onViewStateRestored can select the same option again.
     */
    fun saveSortOrder(sortOrder: Int, tagFirst: Boolean) {
        var args = arguments
        if (args == null) {
            args = Bundle()
            setArguments(args)
        }
        args.putInt("sortOrder", sortOrder)
        args.putBoolean("tagFirst", tagFirst)
    }

    /**
     * Embedded mode: the panel is wrapped in a full-size FrameLayout at the top-end corner with
     * margins, and a click on the wrapper dismisses the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // When shown as a dialog, the content is built by onCreateDialog.
        if (dialog != null) return null
        val topView = inflater.inflate(R.layout.sort_fragment, container, false) as LinearLayout
        buildSortOptions(topView, inflater)
        val fullView = FrameLayout(inflater.context)
        fullView.setOnClickListener { dismiss() }
        val params = FrameLayout.LayoutParams(
            topView.resources.getDimensionPixelSize(R.dimen.popup_menu_width),
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.END or Gravity.TOP
        val pix6 = resources.getDimensionPixelSize(R.dimen.margin_6)
        val pix4 = resources.getDimensionPixelSize(R.dimen.margin_4)
        params.setMargins(pix6, pix4, pix6, pix4)
        fullView.addView(topView, params)
        return fullView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        radioGroup = null
        reverseCheckBox = null
    }

    /**
     * Fixes the dialog width to the popup width; it has no effect in embedded mode, where dialog
     * is null.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.popup_menu_width),
            WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Returns early when the views have not been built yet.
        val radioGroup = radioGroup ?: return
        val tagFirstCheckBox = tagFirstCheckBox ?: return
        val reverseCheckBox = reverseCheckBox ?: return
        val args = arguments
        // Missing arguments give order 0.
        val order = args?.getInt("sortOrder") ?: 0
        // Example: with orderValues [1,2] and altOrderValues [-1,-2], order -2 is not a forward
        // code, so isAlt is true and pos is 1; the second row is checked and reverse is ticked. An
        // order found in neither array checks nothing.
        val isAlt = orderValues.indexOf(order) < 0
        val pos = (if (isAlt.not())
            orderValues else altOrderValues).indexOf(order)
        if (pos >= 0) {
            radioGroup.check(ITEM_IDS[pos])
            // The state is set before this call attaches its listeners, so restoring it does not
            // report a change.
            reverseCheckBox.isChecked = isAlt
        }
        val args1 = arguments
        // Tagged-first defaults to true.
        tagFirstCheckBox.isChecked = args1?.getBoolean("tagFirst", true) ?: true

        // Finally, we define the listeners for UI callbacks.
        radioGroup.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // If no listed ID is checked, the index is -1, getOrNull gives null and the
                // handler returns without saving.
                val index = ITEM_IDS.indexOf(checkedId)
                val values = if (reverseCheckBox.isChecked) altOrderValues else orderValues
                val newOrder = values.getOrNull(index) ?: return
                saveSortOrder(newOrder, tagFirstCheckBox.isChecked)
                getDelegate()?.onSortChanged(newOrder, tagFirstCheckBox.isChecked)
            }
        })
        (object : CompoundButton.OnCheckedChangeListener {
            // Shared by both checkboxes: it takes the row that is currently checked and switches
            // between the forward and reversed arrays, so ticking reverse on row 0 reports
            // altOrderValues[0].
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val index = ITEM_IDS.indexOf(radioGroup.checkedRadioButtonId)
                val values = if (reverseCheckBox.isChecked) altOrderValues else orderValues
                val newOrder = values.getOrNull(index) ?: return
                saveSortOrder(newOrder, tagFirstCheckBox.isChecked)
                getDelegate()?.onSortChanged(newOrder, tagFirstCheckBox.isChecked)
            }
        }).also {
            reverseCheckBox.setOnCheckedChangeListener(it)
            tagFirstCheckBox.setOnCheckedChangeListener(it)
        }
    }

}
