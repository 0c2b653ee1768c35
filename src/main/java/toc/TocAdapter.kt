/*
 * Shows a document outline as a drill-down menu inside a ViewAnimator, with one page per outline
 * level. A single adapter instance backs every page, and the path list of child indices decides
 * which level currentItems, getCount and getView read. Changing path therefore changes what every
 * page bound to this adapter shows. Opening a section pushes an index and swaps in a new page
 * sliding left, while the back button pops an index and swaps in a page sliding right. Tapping a
 * row follows the section's link if it has one, otherwise it opens the section's children.
 */
package toc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import com.ralralio.cotg.viewer.navigation.BookNavigator
import com.ralralio.nbkdoc.Outline
import com.objectiflune.captureonthego.R

class TocAdapter(val inflater: LayoutInflater, val navigator: BookNavigator, val doc: Outline) : BaseAdapter(), AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Indices from the root into nested children; empty means the top level. Each index must be
     * valid for the level it is applied to, or the list lookups throw.
     */
    val path = ArrayList<Int>()

    /**
     * Walks path from doc.items on each read; for example, path [2, 0] gives
     * doc.items[2].children[0].children.
     */
    val currentItems: List<Outline.OutlineItem>
        get() {
            var currentItems = doc.items
            for (index in path) {
                currentItems = currentItems[index].children
            }
            return currentItems
        }

    private inner class OpenClickListener(private val position: Int) : View.OnClickListener {

        override fun onClick(view: View) {
            openSubmenu(view, position)
        }
    }

    fun createMenuView(animator: ViewAnimator): View {
        val menu = inflater.inflate(R.layout.toc_menu, animator, false)

        val label = menu.findViewById<TextView>(R.id.label_title)
        var title: CharSequence? = null
        // The title is the document title at the root, otherwise the title of the last item on
        // path.
        if (path.isEmpty()) {
            title = doc.title
        } else {
            var level = doc.items
            for (index in path) {
                val firstLevel = level[index]
                title = firstLevel.title
                level = firstLevel.children
            }
        }
        label.text = title

        val list = menu.findViewById<ListView>(R.id.list_content)
        list.adapter = this
        list.onItemClickListener = this

        val backButton = menu.findViewById<View>(R.id.button_back)
        backButton.visibility = if (path.isEmpty()) View.INVISIBLE else View.VISIBLE
        backButton.setOnClickListener(this)

        return menu
    }

    fun openSubmenu(buttonView: View, index: Int) {
        var parent = buttonView.parent
        // Climbs the view hierarchy to the nearest ViewAnimator; if none is found, nothing
        // changes.
        while (parent != null && parent !is ViewAnimator) {
            parent = parent.parent
        }
        val animator = parent as ViewAnimator?
        if (animator != null) {
            val context = animator.context
            // Pushed before createMenuView, so the new page's title and back button reflect the
            // new level.
            path.add(index)
            val newMenu = createMenuView(animator)
            animator.setInAnimation(context, R.anim.slide_left_in)
            animator.setOutAnimation(context, R.anim.slide_left_out)
            animator.addView(newMenu)
            // Shows the newly added page, then removes the first child, which is the previous page
            // when the animator held only one.
            animator.displayedChild = animator.childCount - 1
            animator.removeViewAt(0)
        }
    }

    override fun getCount(): Int = currentItems.size

    override fun getItem(position: Int): Any = currentItems[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, cellView: View?, parent: ViewGroup): View {
        var cellView = cellView
        if (cellView == null) {
            cellView = inflater.inflate(R.layout.toc_menu_cell, parent, false)
            // Making the button non-focusable keeps the row itself able to receive list item
            // clicks.
            cellView!!.findViewById<View>(R.id.button_open).isFocusable = false
        }

        val section = currentItems[position]
        val label = cellView.findViewById<TextView>(R.id.label_title)

        val button = cellView.findViewById<View>(R.id.button_open)

        label.text = section.title
        // The open button is shown and wired only for sections with children; otherwise a recycled
        // cell has its listener cleared.
        if (!section.children.isEmpty()) {
            button.visibility = View.VISIBLE
            button.setOnClickListener(OpenClickListener(position))
        } else {
            button.visibility = View.INVISIBLE
            button.setOnClickListener(null)
        }

        return cellView
    }

    override fun onClick(button: View) {
        if (button.id == R.id.button_back) {
            if (path.isEmpty()) {
                return
            }

            var parent = button.parent
            while (parent != null && parent !is ViewAnimator) {
                parent = parent.parent
            }
            val animator = parent as ViewAnimator?
            if (animator != null) {
                val context = animator.context
                // Pops the last index before building the page, so the new page shows the parent
                // level.
                path.removeAt(path.size - 1)
                animator.setInAnimation(context, R.anim.slide_right_in)
                animator.setOutAnimation(context, R.anim.slide_right_out)
                animator.addView(createMenuView(animator))
                animator.displayedChild = animator.childCount - 1
                animator.removeViewAt(0)
            }
        }
    }

    override fun onItemClick(listView: AdapterView<*>, cell: View, position: Int, id: Long) {
        val clickedSection = currentItems[position]
        val sectionLink = clickedSection.link
        // A section with a link is opened through the navigator and then navigated to; a section
        // without one falls back to opening its children.
        if (sectionLink != null) {
            navigator.openHyperlink(sectionLink)
            navigator.goToHyperlink(sectionLink)
        } else {
            // The cell's open button is passed, so openSubmenu searches for the ViewAnimator
            // starting from inside this page.
            val button = cell.findViewById<View>(R.id.button_open)
            if (button != null && !clickedSection.children.isEmpty()) {
                openSubmenu(button, position)
            }
        }
    }
}
