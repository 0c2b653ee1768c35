/*
 * Shows a category picker for a catalog whose categories are Bookmark entries, with a
 * slash-separated path in title and a display name in note. It appears either as the custom title
 * of an AlertDialog or as an embedded floating panel. createCategoryView reads the current path
 * and full list from the fragment arguments and hands them to one StoreCatMenu, which is the
 * adapter, click listener and search listener for every page it builds. Each drill-down or back
 * press builds a fresh page with that same StoreCatMenu, swaps it into a ViewAnimator and drops
 * the old page, so rootItems and currentCategory describe the page most recently built. Picking a
 * row reports its path to the host activity through Delegate.
 */
package com.ralralio.cotg.store

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.ralralio.cotg.Cotg
import com.objectiflune.captureonthego.R
import app.common.themeColor
import app.model.Bookmark
import app.util.foldToAscii
import kotlin.math.roundToInt

class CategoryViewFragment : DialogFragment() {

    /**
     * In dialog mode the whole menu goes into the custom title slot, so the AlertDialog has no
     * message or buttons of its own.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setCustomTitle(createCategoryView())
        return builder.create()
    }
    /**
     * Returns null when the fragment has no arguments, and throws if "allCats" is missing. A
     * missing currentPath is treated as the empty path, which opens the root page.
     */
    fun createCategoryView() : ViewAnimator? {
        // Creates the root view
        val args = this.arguments ?: return null
        val currentPath = args.getString("currentPath") ?: ""
        val allCats = args.getParcelableArrayList<Bookmark>("allCats")!!
        val context = requireActivity()
        val activity = this.activity
        val delegate = activity as? Delegate
        // The menu still works without a Delegate, but taps on rows then report nothing, so only a
        // warning is logged.
        if (delegate == null && activity != null) {
            Log.w("CategoryViewFragment", "The parent activity should implement CategoryViewFragment.Delegate")
        }
        val menu = StoreCatMenu(LayoutInflater.from(context), allCats, currentPath, delegate)
        // findCategory returns the parent of currentPath, so the first page lists the current
        // category among its siblings, where getView marks it with the check icon. For example,
        // "/A/B" opens the "/A" page, while "/A" opens the root page.
        val categoryView = StoreCatMenu.CategoryPaths.findCategory(currentPath, menu.categories)

        val rootView = ViewAnimator(context)
        // Also animates the first page that is added, not only later page swaps.
        rootView.setAnimateFirstView(true)

        // StoreCatMenu.buildView returns the first child view
        rootView.addView(menu.buildView(rootView, categoryView))

        return rootView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the fragment is shown as a dialog, onCreateDialog has already built the content, so
        // no separate view is created here.
        if (dialog != null) return null

        // Embedded mode: the same animator is built, then given elevation and the floating
        // background so it looks like a popup.
        val rootView = createCategoryView() ?: return null

        val context = inflater.context
        val resources = context.resources
        rootView.elevation = resources.getDimension(R.dimen.popup_elevation)
        rootView.setBackgroundColor(context.themeColor(R.attr.colorBackgroundFloating, 0))

        // Wraps the menu in a frame with margins
        val wrapper = FrameLayout(inflater.context)
        val lp = FrameLayout.LayoutParams(rootView.resources.getDimensionPixelSize(R.dimen.popup_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.END or Gravity.TOP
        val fd = resources.getDimensionPixelSize(R.dimen.margin_6)
        val fv = resources.getDimensionPixelSize(R.dimen.margin_4)
        lp.setMargins(fd, fv, fd, fv)
        wrapper.addView(rootView, lp)
        // The wrapper fills the host area around the menu, so a tap outside the menu panel closes
        // the fragment.
        wrapper.setOnClickListener {
            dismiss()
        }

        return wrapper
    }

    override fun onStart() {
        super.onStart()

        val dialog = this.dialog ?: return
        // Gives the dialog window the same fixed width as the embedded panel. This is applied in
        // onStart because the window exists only after the dialog is created.
        dialog.window?.setLayout(resources.getDimensionPixelSize(R.dimen.popup_menu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Keeps all navigation state for the picker. The ListView of each page points back to this one
     * instance, so buildView must run before a page is shown to reset its rows.
     */
    class StoreCatMenu(private val inflater: LayoutInflater, val categories: ArrayList<Bookmark>,
                       private val currentPath: String, private val delegate: Delegate?)
        : BaseAdapter(), AdapterView.OnItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener {
        /**
         * Rows of the page being shown. They are replaced on each buildView call and are used
         * whenever no search is active.
         */
        private val rootItems = ArrayList<Bookmark>()
        /**
         * Category of the page being shown, or null for the root page. The back button uses it to
         * find the parent.
         */
        private var currentCategory : Bookmark? = null
        /**
         * Non-null only while the search box holds text. While it is set, it replaces rootItems as
         * the adapter's data.
         */
        private var filteredItems : List<Bookmark>? = null

        fun buildView(parent: ViewAnimator, category: Bookmark?) : View {
            // Collects all the category children
            rootItems.clear()
            currentCategory = category
            // The root page gets an extra "entire catalog" row with bookId 0 and an empty path,
            // followed by every title that has exactly one slash at its start, such as "/Books".
            if (category == null) {
                val allCatTitle = Cotg.app.getString(R.string.entire_catalog)
                rootItems.add(Bookmark(0, "", allCatTitle))
                CategoryPaths.collectChildren(categories, "", rootItems)
            } else {
                CategoryPaths.collectChildren(categories, category.title, rootItems)
            }

            // Creates the view
            val view : View
            if (category == null) {
                view = inflater.inflate(R.layout.categories_menu_root, parent, false)

                val titleView = view.findViewById<View>(R.id.title)
                val spacerView = view.findViewById<View>(R.id.spacer)
                val searchView = (view.findViewById<View>(R.id.search_view) as SearchView)
                // Only the root page has a search box. Expanding it hides the title and spacer to
                // free room, and closing it shows them again.
                searchView.setOnQueryTextListener(this)
                searchView.setOnSearchClickListener {
                    titleView.visibility = View.GONE
                    spacerView.visibility = View.GONE
                }
                searchView.setOnCloseListener {
                    titleView.visibility = View.VISIBLE
                    spacerView.visibility = View.VISIBLE
                    // Returning false lets SearchView carry out its normal close behaviour.
                    false
                }
            } else {
                view = inflater.inflate(R.layout.categories_menu, parent, false)
                (view.findViewById<View>(R.id.title) as TextView).text = category.note
                (view.findViewById<View>(R.id.button_back))?.setOnClickListener(this)
            }

            // Fills the children list view
            val listView = view.findViewById<ListView>(R.id.list_content)
            listView.adapter = this
            listView.onItemClickListener = this
            return view
        }

        /**
         * Indexes the filtered list while a search is active, and rootItems otherwise.
         */
        override fun getItem(position: Int): Bookmark = filteredItems?.get(position) ?: rootItems[position]

        override fun onItemClick(parent: AdapterView<*>, cell: View, pos: Int, id: Long) {
            // Reports the row's path, which is the empty path for the "entire catalog" row.
            delegate?.onCategorySelected(getItem(pos).title)
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Clearing the query restores the page's own rows.
            filteredItems = if (newText.isEmpty())
                null
            else {
                val query = newText.foldToAscii()
                val result = ArrayList<Bookmark>()
                // The search covers every category at any depth, not only the current level's
                // children. Names are folded like the query, so accented names match.
                for (item in categories) {
                    if (item.note?.foldToAscii()?.contains(query, ignoreCase = true) == true) {
                        result.add(item)
                    }
                }
                result
            }
            notifyDataSetChanged()
            return true
        }

        /**
         * Returning true consumes the submit, so SearchView takes no default action. Results
         * already update on each keystroke.
         */
        override fun onQueryTextSubmit(query: String): Boolean = true

        override fun hasStableIds(): Boolean = true

        /**
         * The "entire catalog" row has id 0.
         */
        override fun getItemId(position: Int): Long = getItem(position).bookId.toLong()

        override fun getCount(): Int = filteredItems?.size ?: rootItems.size

        private data class ItemDataHolder(var catPath: String? = null,
                                          val titleView: TextView, val openButton: View)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycles
            val view : View
            val holder : ItemDataHolder
            /**
             * A new cell gets a holder that is stored in its tag, and recycled cells reuse it. The
             * open button is made non-focusable so the ListView row can still receive item clicks.
             */
            if (convertView == null) {
                view = inflater.inflate(R.layout.categories_menu_cell, parent, false)
                holder = ItemDataHolder(titleView = view.findViewById(R.id.label_title),
                        openButton = view.findViewById(R.id.button_open))
                holder.openButton.isFocusable = false
                holder.openButton.setOnClickListener(this)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ItemDataHolder
            }

            // Fills up
            val category = getItem(position)
            /**
             * catPath records which category the cell last showed, so text, icon and button tag
             * are rebound only when a recycled cell moves to a different category.
             */
            if (category.title != holder.catPath) {
                holder.catPath = category.title
                holder.titleView.text = category.note
                holder.openButton.tag = category
                // The check marks the category matching currentPath. Other rows get a blank icon
                // of the same 24dp size, so all labels line up.
                holder.titleView.setCompoundDrawablesRelative(
                        if (holder.catPath == currentPath) checkIcon else spacerIcon,
                        null, null, null)
            }
            /**
             * The open arrow is shown only outside search, never on the "entire catalog" row, and
             * only when some title starts with this path plus a slash. For example, "/A" shows it
             * when "/A/B" exists. INVISIBLE keeps the button's space, so labels stay aligned.
             */
            holder.openButton.visibility = if (filteredItems == null && category.bookId != 0 &&
                    categories.any { it.title.startsWith(category.title + '/') }) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            return view
        }

        override fun onClick(clickedView: View) {
            when (clickedView.id) {
                R.id.button_open -> {
                    // Opens the child category: animate a change
                    val stackView = generateSequence(clickedView.parent) {
                        it.parent
                    }.firstOrNull {
                        it is ViewAnimator
                    } as? ViewAnimator
                    if (stackView != null) {
                        val cat = (clickedView.tag as? Bookmark)
                        if (cat != null) {
                            val context = stackView.context
                            // buildView also resets rootItems and currentCategory to the opened
                            // category, so the adapter now serves the new page.
                            val lastChild = buildView(stackView, cat)
                            stackView.setInAnimation(context, R.anim.slide_left_in)
                            stackView.setOutAnimation(context, R.anim.slide_left_out)
                            stackView.addView(lastChild)
                            stackView.displayedChild = stackView.childCount - 1
                            // The new page is added last and displayed, then the old page at index
                            // 0 is removed, so the animator keeps one page.
                            stackView.removeViewAt(0)
                        }
                    }
                }
                R.id.button_back -> {
                    // Closes the current category view and displays the parent
                    // only if it was a child. If instead it was a root visible view, does nothing.
                    currentCategory?.also { currentCategory ->
                        val stackView = generateSequence(clickedView.parent) {
                            it.parent
                        }.firstOrNull {
                            it is ViewAnimator
                        } as? ViewAnimator
                        if (stackView != null) {
                            // findCategory gives the parent of the current category, or null when
                            // the parent is the root. For example, "/A/B" goes back to "/A", and
                            // "/A" goes back to the root page.
                            val category = CategoryPaths.findCategory(currentCategory.title,
                                    categories)
                            val context = stackView.context
                            val lastChild = buildView(stackView, category)
                            // Uses the right-slide animations, the mirror of the ones used when
                            // opening a child.
                            stackView.setInAnimation(context, R.anim.slide_right_in)
                            stackView.setOutAnimation(context, R.anim.slide_right_out)
                            stackView.addView(lastChild)
                            stackView.displayedChild = stackView.childCount - 1
                            stackView.removeViewAt(0)
                        }
                    }
                }
            }
        }

        object CategoryPaths {
            /**
             * Adds only direct children of parent to result, in the order of categories, without
             * clearing result first. For example, with parent "/A", the title "/A/B" is added;
             * "/A/B/C" is skipped because it has another slash after the "/A/" prefix; and "/AB"
             * is skipped because it lacks that prefix.
             */
            fun collectChildren(categories: List<Bookmark>, parent: String,
                                /*out*/result: ArrayList<Bookmark>) {
                // Searches for all sub categories
                val parentSlash = parent + '/'
                for (item in categories) {
                    if (item.title.startsWith(parentSlash)) {
                        val lowerLevelSeparator = item.title.indexOf('/', parentSlash.length)
                        if (lowerLevelSeparator < 0) {
                            // a direct, first level child
                            result.add(item)
                        }
                    }
                }
            }

            /**
             * Returns the category whose title is the part of path before its last slash. It
             * returns null when path has no slash, when that part is empty (as for "/A"), or when
             * no category has that title.
             */
            fun findCategory(path: String, categories: List<Bookmark>) : Bookmark? {
                val lastCat = path.lastIndexOf('/')
                val parentPath = if (lastCat == -1) "" else path.substring(0, lastCat)
                return if (parentPath.isEmpty()) null else categories.find { it.title == parentPath }
            }
        }
        companion object {
            private val checkIcon: Drawable
            private val spacerIcon: Drawable
            init {
                val res = Cotg.app.resources
                // Converts 24dp to pixels, for example 48 at density 2.0. The bounds are required
                // because setCompoundDrawablesRelative draws using the bounds already set on each
                // drawable.
                val density = (res.displayMetrics.density * 24).roundToInt()
                checkIcon = ResourcesCompat.getDrawable(res,
                        R.drawable.ic_check_24dp, null)!!
                checkIcon.setBounds(0, 0, density, density)
                spacerIcon = ResourcesCompat.getDrawable(res,
                        R.drawable.one_pixel, null)!!
                spacerIcon.setBounds(0, 0, density, density)
            }
        }
    }

    interface Delegate {
        fun onCategorySelected(category: String)
        fun onCloseRequested()
    }
}
