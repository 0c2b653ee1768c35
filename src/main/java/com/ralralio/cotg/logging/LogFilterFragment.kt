/*
 * Lets the user pick which log action to filter by, either as an AlertDialog or as an inline popup
 * laid over the activity. Both paths inflate the same radio-group layout and keep the group in
 * filterGroup. onActivityCreated then checks the button for the action code passed in the filter
 * argument and attaches the listener that reports changes. The hosting activity is expected to
 * implement LogFilterListener, and the popup frame calls it when tapped.
 */
package com.ralralio.cotg.logging

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.objectiflune.captureonthego.R

class LogFilterFragment : DialogFragment() {

    private var filterGroup: RadioGroup? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.logs_action_filter_fragment, null, false) as LinearLayout
        filterGroup = rootView.findViewById(R.id.radio_group)
        // Runs the check and listener setup at once against the group just found in the dialog
        // layout.
        onActivityCreated(savedInstanceState)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(rootView)
        return dialogBuilder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (dialog != null) { // the dialog supplies its own content
            return null
        }

        // inflate popup menu layout
        val rootView = inflater.inflate(R.layout.logs_action_filter_fragment, container, false) as LinearLayout
        filterGroup = rootView.findViewById(R.id.radio_group)
        val context = inflater.context

        // create a popup menu window
        val popupView = FrameLayout(context)
        // The full-size frame catches taps around the popup and reports them as choosing any
        // filter, and a host that is not a LogFilterListener ignores them.
        popupView.setOnClickListener { (activity as? LogFilterListener)?.onAnyFilterSelected() }
        val popupSize = rootView.resources.getDimensionPixelSize(R.dimen.popup_menu_width)
        val layoutParams = FrameLayout.LayoutParams(popupSize, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The popup sits in the top end corner at the popup_menu_width size, inset by the two
        // margins.
        layoutParams.gravity = Gravity.TOP or Gravity.END
        val hMargin = resources.getDimensionPixelSize(R.dimen.margin_6)
        val vMargin = resources.getDimensionPixelSize(R.dimen.margin_4)
        layoutParams.setMargins(hMargin, vMargin, hMargin, vMargin)
        popupView.addView(rootView, layoutParams)
        return popupView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the destroyed layout is not kept alive by the fragment.
        filterGroup = null
    }

    override fun onStart() {
        super.onStart()
        // Only dialog mode has a window, and this gives it the same width as the inline popup.
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.popup_menu_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val filterGroup = filterGroup ?: return
        // A missing argument bundle or key yields 0, and any code that matches none of the listed
        // actions checks the any button.
        val action = arguments?.getInt("filter", 0) ?: 0
        filterGroup.check(when {
            action == LogAction.LOGIN.value -> R.id.check_login
            action == LogAction.LOGOUT.value -> R.id.check_logout
            action == LogAction.LIST.value -> R.id.check_list
            action == LogAction.SUBMIT.value -> R.id.check_submit
            action == LogAction.DOWNLOAD.value -> R.id.check_download
            action == LogAction.DELETE.value -> R.id.check_delete
            action == LogAction.ERROR.value -> R.id.check_error
            else -> R.id.check_any
        })

        // The listener is built around this fragment, so it is attached only after the initial
        // check above.
        filterGroup.setOnCheckedChangeListener(FilterCheckedChangeListener(this))
    }

    interface LogFilterListener {

        fun onFilterSelected(action: LogAction?)
        fun onAnyFilterSelected()
    }
}
