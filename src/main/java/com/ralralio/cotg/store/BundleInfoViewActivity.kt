/*
 * Shows one book in a DepotItemInfoFragment placed in content_frame and keeps that fragment's
 * download button current from library install broadcasts. onCreate builds the fragment from the
 * launching intent's extras, registerActions subscribes to the two install actions, and
 * handleMessage finds the updated book by rowId, either the single "bookItem" or a match in the
 * "bookItems" batch.
 */
package com.ralralio.cotg.store

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.commit
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.DisplayUtils

open class BundleInfoViewActivity : BaseActivity(), DepotItemInfoFragment.ItemInfoListener {
    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Once the fragment requests opening a book, the activity closes itself 500 ms later.
     */
    override fun onBookOpenRequested(item: BookItem) {
        launch {
            delay(500)
            finish()
        }
    }

    override fun onBookChanged(item: BookItem) {
    }

    override fun handleMessage(intent: Intent) {
        super.handleMessage(intent)

        when (intent.action) {
            "BookInstalled.Library",
            "InstallError.Library" -> {
                // Only a DepotItemInfoFragment with a download button is refreshed; otherwise the
                // broadcast is ignored.
                val frag = supportFragmentManager.findFragmentById(R.id.content_frame)
                if (frag is DepotItemInfoFragment) {
                    val dwnloadBtn = frag.downloadButton
                    val profile = settings
                    if (dwnloadBtn != null && (intent.action == "InstallError.Library" ||
                                intent.action == "BookInstalled.Library")
                    ) {
                        // A single book was updated?
                        val book = intent.getParcelableExtra<BookItem>("bookItem")
                        // A broadcast for another book leaves the fragment as it is; a signed-out
                        // user is passed as "".
                        if (book != null && book.rowId == frag.bookItem.rowId) {
                            frag.bookItem = book
                            frag.updateDownloadButtonState(profile.user ?: "", true)
                        } else {
                            // Or did we update a batch?
                            val items =
                                intent.getParcelableArrayListExtra<BookItem>("bookItems")
                            // A batch refreshes the fragment only if an item shares its rowId; the
                            // first such item is used.
                            if (items != null) {
                                val bookItem =
                                    items.firstOrNull { it.rowId == frag.bookItem.rowId }
                                if (bookItem != null) {
                                    frag.bookItem = bookItem
                                    frag.updateDownloadButtonState(profile.user ?: "", true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subscribes to exactly the two actions handleMessage reacts to.
     */
    override fun registerActions(filter: IntentFilter) {
        super.registerActions(filter)
        filter.run {
            addAction("BookInstalled.Library")
            addAction("InstallError.Library")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.simple_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        // "flags" is a bit set; on a large screen bit 2 closes the activity at once, so flags 3
        // gives 3 and 2 = 2 and finishes, while flags 1 gives 0 and shows the book. Missing extras
        // count as NO_FLAGS.
        val extras = intent.extras
        // On tablets, close the activity when it was invoked with flag 2 set
        if (DisplayUtils.isLargeScreen(this) && (((extras?.getInt("flags") ?: NO_FLAGS) and 2) != 0)) {
            // Close the activity
            finish()
        } else {
            // After recreation the fragment manager restores the fragment, so adding it again
            // would duplicate it.
            if (savedInstanceState == null) {
                // Create the fragment
                supportFragmentManager.commit {
                    val fragment = DepotItemInfoFragment().also {
                        it.arguments = extras
                    }
                    add(R.id.content_frame, fragment)
                }
            }
        }
    }
}
