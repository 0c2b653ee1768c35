package app.ui

import android.view.View
import androidx.fragment.app.Fragment
import com.ralralio.cotg.library.LibraryItemInfoFragment
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.viewer.SearchOptionsFragment
import com.ralralio.media.AudioPlayer

/**
 * A click listener whose kind picks what a click on the view does with its target.
 */
class NavigationClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // A tap outside the library item info panel closes it.
            7 -> ((target as Fragment).activity as? LibraryItemInfoFragment.Delegate)?.onRefresh()
            // Cancel button of a bundle's download: the download stops at its next progress report.
            8 -> LibraryService.downloadStates[(target as BookItem).bundleId]?.cancelled = true
            // A tap outside the search options closes them.
            9 -> ((target as Fragment).activity as? SearchOptionsFragment.OnSearchOptionListener)?.onDismissed()
            // Play button of an audio link: loads the source if needed, then starts or resumes.
            11 -> (target as AudioPlayer).update()
        }
    }
}
