package com.ralralio.cotg.logging

import android.widget.RadioGroup
import com.objectiflune.captureonthego.R

/**
 * Reports the action picked in the log filter to the activity (none for "all events"), then lets
 * it close the filter.
 */
class FilterCheckedChangeListener(private val fragment: LogFilterFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val listener = fragment.activity as? LogFilterFragment.LogFilterListener ?: return
        listener.onFilterSelected(when (checkedId) {
            R.id.check_login -> LogAction.LOGIN
            R.id.check_logout -> LogAction.LOGOUT
            R.id.check_list -> LogAction.LIST
            R.id.check_submit -> LogAction.SUBMIT
            R.id.check_download -> LogAction.DOWNLOAD
            R.id.check_delete -> LogAction.DELETE
            R.id.check_error -> LogAction.ERROR
            else -> null
        })
        listener.onAnyFilterSelected()
    }
}
