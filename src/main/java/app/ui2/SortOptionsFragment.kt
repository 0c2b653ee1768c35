package app.ui2

import android.annotation.SuppressLint
import app.util.SortFragment
import com.objectiflune.captureonthego.R

/**
 * Sort fragment offering the sort order options.
 * @param full `true` to offer all options, `false` to offer only the first four.
 */
class SortOptionsFragment
/**
 * With full false, copyOf(4) keeps indices 0, 1, 2, 5, while keys and labels keep all six.
 */
@SuppressLint("ValidFragment")
constructor(full: Boolean = true) : SortFragment(if (full) SORT_INDICES else SORT_INDICES.copyOf(4), SORT_KEYS, SORT_LABEL_IDS) {
    companion object {
        @JvmField
        val SORT_INDICES = intArrayOf(0, 1, 2, 5, 3, 4)
        @JvmField
        val SORT_KEYS = intArrayOf(16, 17, 18, 21, 19, 20)
        @JvmField
        val SORT_LABEL_IDS = intArrayOf(R.string.sort_by_download_date, R.string.sort_by_publication_date, R.string.sort_by_title, R.string.sort_by_author, R.string.sort_by_status, R.string.sort_by_status_date)
    }
}
