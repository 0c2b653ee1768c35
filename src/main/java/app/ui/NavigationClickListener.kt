package app.ui

import android.view.View
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.repository.BookItem

/** Click listener whose action is chosen by [kind] and applied to [target]. */
class NavigationClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Cancel button of a bundle's download: the download stops at its next progress report.
            8 -> LibraryService.downloadStates[(target as BookItem).bundleId]?.cancelled = true
        }
    }
}
