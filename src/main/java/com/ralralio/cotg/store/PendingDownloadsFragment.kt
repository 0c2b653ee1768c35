/*
 * Shows pending bundle downloads as a list with a details pane and offers a download-all action in
 * the options menu. The items live both in bundleItems and in the "items" argument. updateItems
 * keeps those two, the menu and the child BundleListFragment tagged "bundleList" in step, and
 * tries to keep the selected bundle. Details open in a DepotItemInfoFragment, either beside the
 * list when rightPane exists or over the list on the "bundleInfo" back stack, which onStart and
 * onBookRemoved pop.
 */
package com.ralralio.cotg.store

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.BaseAdapter
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import app.util.ConnectionConfig
import app.util.RalralioActivity
import app.util.TwoPaneFragment
import com.ralralio.utility.DateConverter.replaceContents

class PendingDownloadsFragment : TwoPaneFragment(), BundleListFragment.OnBookSelectedListener, DepotItemInfoFragment.ItemInfoListener {

    /**
     * Filled from the "items" argument in onCreate; changes are pushed out through updateItems.
     */
    private val bundleItems = ArrayList<BookItem>()

    /**
     * Stops early when the stored "items" argument already has the same size and holds every new
     * item, so a reorder from [A, B] to [B, A] is not pushed on. Otherwise it rewrites the
     * argument and invalidates the menu. It then gives the child list a fresh copy, unless the
     * host is not a RalralioActivity, in which case it returns after saving the argument.
     */
    fun updateItems(newItems: List<BookItem>) {
        replaceContents(this.bundleItems, newItems)
        if (arguments == null)
            arguments = Bundle()
        else {
            val oldItems = arguments!!.getParcelableArrayList<BookItem>("items")
            if ((oldItems?.size ?: 0) == this.bundleItems.size
                && this.bundleItems.all { oldItems?.contains(it) == true })
                return
        }
        arguments!!.putParcelableArrayList("items", ArrayList(this.bundleItems))
        (activity as? RalralioActivity ?: return).invalidateOptionsMenu()
        val bundleList = childFragmentManager.findFragmentByTag("bundleList") as? BundleListFragment
        bundleList?.let {
            (it.arguments ?: Bundle().also { fragment -> it.arguments = fragment })
                .putParcelableArrayList("items", ArrayList(this.bundleItems))
            // The bundle id of the visible selection, where null means there is nothing to restore.
            val prevSelection = if (it.selectionVisible && it.selectedIndex in 0..<it.items.size) {
                it.items[it.selectedIndex].bundleId
            } else null

            it.items = it.arguments?.getParcelableArrayList("items") ?: emptyList()
            (it.listAdapter as? BaseAdapter)?.notifyDataSetChanged()
            // Example: with [A, B, C] and C selected, removing C leaves index 2 out of range, so
            // it resets to 0. A differs from C, so A is reported as selected, highlighted and
            // scrolled to. An emptied list resets the index but reports nothing.
            if (prevSelection != null) {
                if (it.selectedIndex !in 0..<it.items.size)
                    it.selectedIndex = 0
                val newSelID = if (it.selectedIndex in 0..<it.items.size)
                    it.items[it.selectedIndex].bundleId
                else null
                if (prevSelection != newSelID) {
                    if (it.selectedIndex in 0..<it.items.size) {
                        val item = it.items[it.selectedIndex]
                        it.onBookListener?.onBookSelected(item)
                        it.updateSelection()
                        it.listView.smoothScrollToPosition(it.selectedIndex)
                    }
                }
            }
        }
    }

    /**
     * Starts from a list-only state. Any details fragment is removed and
     * executePendingTransactions runs it at once, so the lookups below see the result, and a
     * details screen on the back stack is popped.
     */
    override fun onStart () {
        super.onStart()
        val fm = childFragmentManager
        val rightPane = fm.findFragmentById(R.id.right_pane)
        if (rightPane != null) {
            fm.beginTransaction().apply {
                remove(rightPane)
            }.commit()
            fm.executePendingTransactions()
        }
        if (fm.backStackEntryCount > 0)
            fm.popBackStack("bundleInfo", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val frag = fm.findFragmentByTag("bundleList")
        // Reuses an existing list fragment; a new one gets this fragment's arguments so it reads
        // the same "items".
        val listFrag = if (frag is BundleListFragment) frag else {
            BundleListFragment().apply {
                    this.arguments = this@PendingDownloadsFragment.arguments
                }.also {
                    fm.beginTransaction().apply {
                        replace(R.id.left_pane, it, "bundleList")
                    }.commit()
                }
        }
        // The list highlights its selection only when rightPane is non-null.
        listFrag.selectionVisible = this.rightPane != null
    }

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        arguments?.getParcelableArrayList<BookItem>("items")?.let {
            replaceContents(bundleItems, it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pending_downloads, menu)
    }

    /**
     * Starts a download for every pending item, then clears the list. Returns true even when the
     * list was already empty.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mitem_download_all) {
            if (bundleItems.isNotEmpty()) {
                for (book in bundleItems) {
                    LibraryService.startDownloadAndInstall(book, true, null)
                }
                updateItems(emptyList())
            }
            return true
        } else
            return false
    }

    /**
     * The host's connection settings, or null when the host is not a BaseActivity.
     */
    override val profile: ConnectionConfig?
        get() = (activity as? BaseActivity)?.settings

    /**
     * updateItems invalidates the menu, so this visibility is recomputed after each list change.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.mitem_download_all).isVisible = (bundleItems.isNotEmpty())
    }

    /**
     * After republishing the list, pops any details screen from the back stack so the removed
     * bundle is not left on display.
     */
    override fun onBookRemoved(item: BookItem) {
        if (bundleItems.isEmpty())
            return
        bundleItems.remove(item)
        updateItems(bundleItems)
        childFragmentManager.takeIf{ it.backStackEntryCount > 0 }?.let {
            it.popBackStack("bundleInfo", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onBookSelected(item: BookItem) {
        // Bundles not yet in the catalog all have rowId 0, so the bundle id tells the rows apart.
        val newSel = item.bundleId
        val fm = childFragmentManager
        val infoFrag = fm.findFragmentById(R.id.right_pane) as? DepotItemInfoFragment
        // A new details fragment is built only when the right pane is not already showing this
        // bundle. Without a right pane the lookup gives null, so each selection opens a new
        // details screen over the list.
        if (infoFrag?.bookItem?.bundleId != newSel) {
            DepotItemInfoFragment().apply {
                this.arguments = Bundle().also {
                    it.putParcelable("bookItem", item)
                    it.putInt("flags", 0)
                }
            }.let {
                if (rightPane != null) {
                    fm.beginTransaction().apply {
                        replace(R.id.right_pane, it)
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }.commit()
                } else {
                    fm.beginTransaction().apply {
                        this.addToBackStack("bundleInfo")
                        replace(R.id.left_pane, it)
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    }.commit()
                }
            }
        }
    }

    override fun onBookChanged(item: BookItem) {
    }

    override fun onPaneSwitched() {
    }
}
