/*
 * Runs a full-screen annotation editor over one or more page images. It shows the editor either in
 * a support action mode or in a layout with its own toolbar. run() builds the page view: a pager
 * with previous/next arrows when there are several pages, or one page view otherwise. It attaches
 * that view and routes menu clicks to handleMenuItem, which changes the shared GraphicState or the
 * draw view's edit stack; updateMenuState then mirrors that state in the menu icons, checks and
 * visibility. Page data goes back through saveData, and finishEditing commits the current page,
 * reports the final page index and calls onFinished. Most methods reach the page through
 * pageContainer and do nothing while run() has not yet set it.
 */
package com.ralralio.cordova.graphicannot

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import com.ralralio.cordova.graphicannot.GraphicState.ShapeName
import com.ralralio.cordova.graphicannot.GraphicState.StrokeColor
import com.ralralio.cordova.graphicannot.GraphicState.StrokeWidth
import com.ralralio.cordova.graphicannot.GraphicState.ToolName
import com.objectiflune.captureonthego.R
import cordova.webview.CordovaHost
import app.listener.EditStack
import cordova.webview.getActivity
import cordova.webview.getExecutor
import cordova.webview.getTempFile
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import app.util.AppPrefs
import app.util.BackPressHandler
import app.util.DisplayUtils
import app.util.KeyboardVisibilityListener
import app.util.ScrollContainer
import app.util.setAlphaAnimated

/**
 * Edits the annotations of the pages in background, one entry per page, with the matching text in
 * annotData. annotData is written in place by saveData, so the caller's array holds the latest
 * data of each page after editing. currentPage is the page to open first; init clamps it into the
 * page range.
 */
class EditAnnotationHandler(
    private val background: Array<Uri?>,
    private val annotData: Array<String?>,
    private val pageWidth: Int,
    private val pageHeight: Int,
    private val readOnly: Boolean,
    currentPage: Int,
    private val useActionMode: Boolean,
    private val cordova: CordovaHost,
    private val callbackContext: CallbackContext,
    private val onFinished: () -> Unit
) :
    Runnable, ActionMode.Callback, BackPressHandler {
    /**
     * Set only when startSupportActionMode returns a mode, and cleared again in
     * onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Root view attached to the host: pageFrame in action mode, or the vertical layout with
     * toolbar otherwise. finishEditing fades it out and detaches it.
     */
    private var contentView: ViewGroup? = null
    /**
     * PageHost through which the current draw view, zoom, scroll view and graphics data are
     * reached: the pager for several pages, or the single page view.
     */
    private var pageContainer: ViewGroup? = null
    /**
     * Set only on the toolbar path; in action mode the menu lives in the action mode instead.
     */
    private var toolbar: Toolbar? = null
    private var pageFrame: FrameLayout? = null
    /**
     * Page now on screen. The page-change listener updates it, and finishEditing uses it to save
     * and report the last page.
     */
    private var currentPage: Int
    private val tempDir: File
    /**
     * Bottom view of the toolbar layout whose height follows the soft keyboard.
     */
    private var keyboardSpacer: View? = null
    private val keyboardListener = KeyboardVisibilityListener()
    /**
     * Zoom level from before the keyboard zoom-in; 0 means there is nothing to restore when the
     * keyboard hides.
     */
    private var savedZoom = 0f

    /**
     * Bound by bindMenuItems from whichever menu is in use; updateUndoRedoState toggles their
     * enabled state.
     */
    private var undoItem: MenuItem? = null
    private var redoItem: MenuItem? = null
    private var clearItem: MenuItem? = null
    private var deleteItem: MenuItem? = null

    /**
     * State built from preferences and handed to every page view. A draw view may push an override
     * through onToolStateOverride into toolState, and everywhere the code uses toolState ?:
     * defaultState.
     */
    private val defaultState: GraphicState
    private var toolState: GraphicState? = null

    init {
        val context = cordova.getActivity()
        val prefs = AppPrefs.get(context)
        this.defaultState = GraphicState(prefs).apply {
            // The stored tool index defaults to 1; a negative or too large value falls back to
            // entry 0, so a stored -1 selects the first tool.
            val t = prefs.getInt(GRAPHIC_TOOL, 1)
            toolName = ToolName.entries[if (t < 0 || t >= ToolName.entries.size) 0 else t]
        }
        this.tempDir = cordova.getTempFile()
        // Keeps the start page inside the page range: with 5 pages a request for 9 becomes 4, and
        // -2 becomes 0.
        this.currentPage = Math.min(Math.max(0, currentPage), background.size - 1)
    }

    /**
     * Called by the draw view when it takes over or gives back the tool state.
     */
    private fun onToolStateOverride(state: GraphicState?) {
        val old = toolState
        // A new override inherits the tool name now in effect, so the selected tool does not
        // change. When the override is cleared, the tool chosen while it was active is carried
        // back into defaultState.
        if (state != null) state.toolName = (old ?: defaultState).toolName
        else if (old != null) defaultState.toolName = old.toolName

        this.toolState = state
        // In action mode the refresh runs through invalidate, which leads to onPrepareActionMode
        // and updateMenuState. The toolbar menu is refreshed directly instead.
        if (useActionMode) {
            actionMode?.invalidate()
        } else {
            val menu = toolbar?.menu
            if (menu != null) updateMenuState(menu)
        }

        // Once the override is gone, the draw view is given defaultState again, since the state it
        // held no longer applies.
        if (state == null) {
            (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                ?.applyState(toolState ?: defaultState)
        }
    }

    /**
     * Always consumes the back press. Editing ends only when there is no draw view, or its active
     * tool is not locked; while a tool is locked the press does nothing. The handler also removes
     * itself from the host's listeners here.
     */
    override fun handleBackPress(): Boolean {
        val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
        if (view == null || !view.activeTool.isLocked()) {
            finishEditing()
            cordova.unregisterListener(this)
        }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val handled = handleMenuItem(item)
        if (handled) {
            // The menu refresh is launched on the host executor rather than run inside the click
            // call. The new state is applied to the draw view at once.
            cordova.getExecutor().launch { mode.invalidate() }
            val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
            view?.applyState(toolState ?: defaultState)
        }
        return handled
    }

    /**
     * The content view is faded in when the action mode is created. The menu comes from the same
     * resource the toolbar path inflates.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        this.contentView?.also { contentView ->
            contentView.alpha = 0f
            cordova.attachView(contentView)
            contentView.setAlphaAnimated(1f)
        }

        mode.menuInflater.inflate(R.menu.form_viewer_action_drawing, menu)
        bindMenuItems(menu)
        return true
    }

    /**
     * Any end of the action mode, whether from the close button or otherwise, ends editing.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        this.actionMode = null
        finishEditing()
    }

    /**
     * Order matters: stop keyboard tracking, fade out the view, commit pending text, save the
     * current page, then report success with the page index. The finally block makes onFinished
     * run even if one of these steps throws.
     */
    fun finishEditing() {
        try {
            keyboardListener.apply {
                onKeyboardVisibilityChanged = null
                // The listener is removed from the same content view that run() registered it on;
                // in action mode it was never added, so rootView is null and nothing happens.
                rootView?.findViewById<View>(
                    android.R.id.content
                )?.getViewTreeObserver()?.removeOnGlobalLayoutListener(
                    this
                )
            }

            contentView?.also { view ->
                view.setAlphaAnimated(0f) { cordova.detachView(view) }
            }

            (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()?.also {
                val tool = it.activeTool
                // Text still being typed is committed first, so it is part of the graphics data
                // read just below.
                if (tool is ToolText) tool.commitText()
            }

            (pageContainer as? EditablePageAdapter.PageHost)?.getGraphicsData()?.also {
                saveData(it.toString(), currentPage)
            }

            try {
                val ret = JSONObject()
                ret.put("index", currentPage)
                callbackContext.success(ret)
            } catch (e: JSONException) {
                // A JSON failure is only logged, and onFinished still runs.
                Log.w(TAG, e.message ?: e.javaClass.getName())
            }
        } finally {
            onFinished()
        }
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        updateMenuState(menu)
        return true
    }

    /**
     * Caches the items whose enabled state depends on the draw view, so updateUndoRedoState can
     * reach them without a menu.
     */
    private fun bindMenuItems(menu: Menu) {
        undoItem = menu.findItem(R.id.mitem_undo)
        redoItem = menu.findItem(R.id.mitem_redo)
        clearItem = menu.findItem(R.id.mitem_clear)
        deleteItem = menu.findItem(R.id.mitem_delete)
    }

    /**
     * Returns true for every id it knows, even when nothing changed, and false for any other id so
     * the caller can leave it unhandled. Tool settings go to toolState when an override is active,
     * otherwise to defaultState.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        val context = this.cordova.getActivity()
        val state = toolState ?: defaultState

        when (item.itemId) {
            R.id.mitem_undo -> {
                val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                if (view != null) {
                    var changed = false
                    // The active tool is reset before the stack moves.
                    view.activeTool.reset()
                    val stack = view.editStack
                    // The index greater than 0 means there is a step to undo.
                    if (stack.index > 0) {
                        val canUndo = stack.hasItems()
                        stack.index = stack.index - 1
                        // Listeners are told only at the edges. With 4 items and index 3, undo to
                        // 2 (size - 2) notifies because redo just became possible. A step from 2
                        // to 1 notifies only if hasItems flipped, and reaching 0 notifies because
                        // nothing is left to undo.
                        if (stack.index == 0 || stack.index == stack.items.size - 2 || canUndo != stack.hasItems())
                            stack.onChanged?.invoke()

                        changed = true
                    }

                    if (changed)
                        view.invalidate()
                }
                return true
            }

            R.id.mitem_redo -> {
                val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                if (view != null) {
                    var changed = false
                    view.activeTool.reset()
                    val stack = view.editStack
                    // Redo is possible only while the index is below the last item.
                    if (stack.index < stack.items.size - 1) {
                        val canRedo = stack.hasItems()
                        stack.index = stack.index + 1
                        // Mirrors undo: reaching index 1 makes undo possible, and reaching size -
                        // 1 leaves nothing to redo. Either edge, or a change in hasItems,
                        // notifies.
                        if (stack.index == 1 || stack.index == stack.items.size - 1 || canRedo != stack.hasItems())
                            stack.onChanged?.invoke()

                        changed = true
                    }

                    if (changed)
                        view.invalidate()
                }
                return true
            }

            R.id.mitem_clear -> {
                val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                if (view != null) {
                    var changed = false
                    view.activeTool.reset()
                    val stack = view.editStack
                    // Clearing an already empty stack is skipped, so no change is recorded and no
                    // redraw happens.
                    if (stack.hasItems()) {
                        stack.replaceAll(emptyList())
                        changed = true
                    }

                    if (changed)
                        view.invalidate()
                }
                return true
            }

            R.id.mitem_delete -> {
                val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                if (view != null) {
                    val tool = view.activeTool
                    // Deleting works only with the pointer tool, on its current selection; with
                    // other tools the item is consumed without effect.
                    if (tool is ToolPointer) {
                        // removeAll gets a copy of the selection, so the selection set is not
                        // iterated while models change.
                        var changed = tool.models.removeAll(tool.selectedModels.toList())
                        if (changed) {
                            // After a removal the selection and its bounding rect are dropped, and
                            // the change is committed as one step.
                            tool.selectedModels.clear()
                            tool.setBoundingRect(null)
                            tool.commitChanges()
                        }
                        if (changed)
                            view.invalidate()
                    }
                }
                return true
            }

            R.id.mitem_marker, R.id.mitem_pencil, R.id.mitem_pointer, R.id.mitem_text -> {
                // The position in toolMenuIds is taken as the ToolName ordinal. It is stored under
                // the same key that init reads, so the tool survives the next start.
                val index = GraphicState.Companion.toolMenuIds.indexOf(item.itemId)
                if (index >= 0) {
                    state.toolName = ToolName.entries[index]
                    val prefs = AppPrefs.get(context)
                    AppPrefs.putInt(prefs, GRAPHIC_TOOL, index)
                }
                return true
            }

            R.id.mitem_marker_gray, R.id.mitem_marker_blue, R.id.mitem_marker_green, R.id.mitem_marker_red, R.id.mitem_marker_yellow -> {
                // The position in the marker list indexes StrokeColor.entries directly, so
                // position i here and in the pen list selects the same color entry.
                val index = GraphicState.Companion.markerMenuIds.indexOf(item.itemId)
                if (index >= 0)
                    state.strokeColor = StrokeColor.entries[index]
                return true
            }

            R.id.mitem_pen_black, R.id.mitem_pen_blue, R.id.mitem_pen_green, R.id.mitem_pen_red, R.id.mitem_pen_yellow, R.id.mitem_pen_white -> {
                // Pen colors map to StrokeColor the same way, by position in penMenuIds.
                val index = GraphicState.Companion.penMenuIds.indexOf(item.itemId)
                if (index >= 0)
                    state.strokeColor = StrokeColor.entries[index]
                return true
            }

            R.id.mitem_linewidth1, R.id.mitem_linewidth2, R.id.mitem_linewidth3, R.id.mitem_linewidth4, R.id.mitem_linewidth5 -> {
                // The position in widthMenuIds selects the StrokeWidth entry; the width is not
                // written to preferences here.
                val index = GraphicState.Companion.widthMenuIds.indexOf(item.itemId)
                if (index >= 0)
                    state.strokeWidth = StrokeWidth.entries[index]
                return true
            }

            R.id.mitem_shape_freehand, R.id.mitem_shape_line, R.id.mitem_shape_arrow, R.id.mitem_shape_rectangle, R.id.mitem_shape_ellipse -> {
                val index = GraphicState.Companion.shapeMenuIds.indexOf(item.itemId)
                if (index >= 0) {
                    val shape = ShapeName.entries[index]
                    state.shapeName = shape
                    // The shape is stored apart for marker and pencil, so each tool keeps its own
                    // shape. For other tools it is set in the state but not stored.
                    val prefs = state.preferences
                    if (prefs != null) {
                        when (state.toolName) {
                            ToolName.Marker -> AppPrefs.putInt(
                                prefs,
                                "MarkerShape.annot",
                                shape.ordinal
                            )

                            ToolName.Pencil -> AppPrefs.putInt(
                                prefs,
                                "PencilShape.annot",
                                shape.ordinal
                            )

                            else -> {}
                        }
                    }
                }
                return true
            }

            R.id.mitem_larger_font -> {
                // Takes the first value above the current size. For an ascending list such as 10,
                // 14, 18, a size of 14 becomes 18; at 18 nothing changes.
                for (v in GraphicState.Companion.textSizeValues) {
                    if (v > state.textSize) {
                        state.textSize = v
                        val prefs = state.preferences
                        if (prefs != null) AppPrefs.putInt(prefs, "TextSize.annot", v)
                        break
                    }
                }
                return true
            }

            R.id.mitem_smaller_font -> {
                // Walks the list backwards and takes the first value below the current size: with
                // 10, 14, 18 and size 14, the result is 10.
                for (v in GraphicState.Companion.textSizeValues.reversed()) {
                    if (v < state.textSize) {
                        state.textSize = v
                        val prefs = state.preferences
                        if (prefs != null) AppPrefs.putInt(prefs, "TextSize.annot", v)
                        break
                    }
                }
                return true
            }

            else -> return false
        }
    }

    /**
     * Sends the data of a page to the caller only when it differs from what annotData holds for
     * that page.
     */
    private fun saveData(data: String, index: Int) {
        var data = data
        // An empty result for a page that had data is swapped for the fixed header text. The page
        // is then still reported and stored as non-empty.
        if (data.isEmpty()) {
            val old = annotData[index]
            if (old != null && !old.isEmpty())
                data = "V 1\n"
        }
        // A null entry counts as empty text, so an empty page that never had data sends nothing.
        if (data != (annotData[index] ?: "")) {
            annotData[index] = data
            try {
                val args = JSONObject()
                args.put("index", index)
                args.put("data", data)

                val ok = PluginResult(PluginResult.Status.OK, args)
                // Keeping the callback lets later pages and the final success use the same
                // callback.
                ok.keepCallback = true
                callbackContext.sendPluginResult(ok)
            } catch (e: JSONException) {
                Log.w(TAG, e.message ?: e.javaClass.getName())
            }
        }
    }

    /**
     * Called by the edit stacks and page views when their content changes; refreshes the undo,
     * redo, clear and delete items.
     */
    private fun stateChanged() {
        val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
        if (view != null)
            updateUndoRedoState(view)
    }

    /**
     * Reflects the effective state in the menu. The summary icons are picked by enum ordinal from
     * the icon tables, and the matching submenu entry is checked.
     */
    private fun updateMenuState(menu: Menu) {
        val state = this@EditAnnotationHandler.toolState ?: defaultState

        menu.findItem(R.id.mitem_selected_tool).apply {
            if (this != null) this.setIcon(GraphicState.Companion.toolIconIds[state.toolName.ordinal])
        }
        menu.findItem(GraphicState.Companion.toolMenuIds[state.toolName.ordinal]).also { if (it != null) it.setChecked(true) }

        // Delete shows only for the pointer tool, and font size items only for text.
        menu.findItem(R.id.mitem_delete)
            .also { if (it != null) it.setVisible(state.toolName === ToolName.Pointer) }
        menu.findItem(R.id.mitem_larger_font)
            .also { if (it != null) it.setVisible(state.toolName === ToolName.Text) }
        menu.findItem(R.id.mitem_smaller_font)
            .also { if (it != null) it.setVisible(state.toolName === ToolName.Text) }

        // Shape and line width choices apply only to the freehand tools, pencil and marker.
        if (state.toolName === ToolName.Pencil || state.toolName === ToolName.Marker) {
            menu.findItem(R.id.mitem_selected_shape).apply {
                if (this != null) {
                    this.setVisible(true)
                    this.setIcon(GraphicState.Companion.shapeIconIds[state.shapeName.ordinal])
                }
            }
            menu.findItem(GraphicState.Companion.shapeMenuIds[state.shapeName.ordinal])
                .also { if (it != null) it.setChecked(true) }
        } else {
            menu.findItem(R.id.mitem_selected_shape)
                .also { if (it != null) it.setVisible(false) }
        }

        if (state.toolName === ToolName.Pencil || state.toolName === ToolName.Marker) {
            menu.findItem(R.id.mitem_selected_line_width).apply {
                if (this != null) {
                    this.setVisible(true)
                    this.setIcon(GraphicState.Companion.widthIconIds[state.strokeWidth.ordinal])
                }
            }
            menu.findItem(GraphicState.Companion.widthMenuIds[state.strokeWidth.ordinal])
                .also { if (it != null) it.setChecked(true) }
        } else {
            menu.findItem(R.id.mitem_selected_line_width)
                .also { if (it != null) it.setVisible(false) }
        }

        // Pencil and text use the opaque pen palette, while the marker uses the translucent
        // palette below.
        if (state.toolName === ToolName.Pencil || state.toolName === ToolName.Text) {
            menu.findItem(R.id.mitem_selected_opaque_color).apply {
                if (this != null) {
                    this.setVisible(true)
                    this.setIcon(GraphicState.Companion.colorIconIds[state.strokeColor.ordinal])
                }
            }
            menu.findItem(GraphicState.Companion.penMenuIds[state.strokeColor.ordinal])
                .also { if (it != null) it.setChecked(true) }
        } else {
            menu.findItem(R.id.mitem_selected_opaque_color)
                .also { if (it != null) it.setVisible(false) }
        }

        if (state.toolName === ToolName.Marker) {
            menu.findItem(R.id.mitem_selected_translucent_color).apply {
                if (this != null) {
                    this.setVisible(true)
                    this.setIcon(GraphicState.Companion.markerIconIds[state.strokeColor.ordinal])
                }
            }
            menu.findItem(GraphicState.Companion.markerMenuIds[state.strokeColor.ordinal])
                .also { if (it != null) it.setChecked(true) }
        } else {
            menu.findItem(R.id.mitem_selected_translucent_color)
                .also { if (it != null) it.setVisible(false) }
        }

        // Ends with the enabled states, since those come from the draw view rather than from the
        // tool state.
        stateChanged()
    }

    /**
     * Enabled flags come straight from the current draw view, which is either the single page or
     * the current pager item.
     */
    private fun updateUndoRedoState(view: EditableDrawView) {
        undoItem?.setEnabled(view.canUndo)
        redoItem?.setEnabled(view.canRedo)
        clearItem?.setEnabled(view.canClear)
        deleteItem?.setEnabled(view.hasSelection)
    }

    /**
     * Builds the editor UI. It is meant to run once, before any menu or back handling.
     */
    override fun run() {
        val activity = cordova.getActivity()

        // Several pages get a swipeable pager with arrow navigation; a single page is shown
        // directly.
        if (this.background.size > 1) {
            val pageFrame = FrameLayout(activity)
            this.pageFrame = pageFrame

            val pager = EditablePageViewPager(activity)
            val adapter = EditablePageAdapter(
                activity,
                cordova.getExecutor(),
                background,
                annotData,
                pageWidth,
                pageHeight,
                readOnly,
                defaultState,
                this.tempDir,
                { stateChanged() },
                { this.onToolStateOverride(it) })
            pager.setPageAdapter(adapter)

            this.pageContainer = pager
            pageFrame.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            val navigator = LayoutInflater.from(activity).inflate(
                R.layout.page_navigation, pageFrame, false
            )
            val prev = navigator.findViewById<View>(R.id.previous)
            prev.setOnClickListener { pager.setCurrentItem(pager.currentItem - 1, true) }
            // The pager starts on page 0, so the previous arrow starts disabled.
            prev.setEnabled(false)
            val next = navigator.findViewById<View>(R.id.next)
            next.setOnClickListener { pager.setCurrentItem(pager.currentItem + 1, true) }
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(newPage: Int) {
                    val oldPage = currentPage
                    // currentPage is set before the old page is saved, so finishEditing always
                    // refers to the page on screen.
                    this@EditAnnotationHandler.currentPage = newPage

                    // Commit and save the page that is being left
                    if (newPage != oldPage) {
                        val oldView = adapter.getDrawView(oldPage)
                        if (oldView != null) {
                            val tool = oldView.activeTool
                            if (tool is ToolText) tool.commitText()

                            // The old page's data is read from the adapter's edit stack, not from
                            // the pager, which already points at the new page.
                            val data = adapter.editStacks.getOrNull(oldPage)?.data
                            if (data != null) saveData(data.toString(), oldPage)
                        }
                    }

                    val view = adapter.getDrawView(newPage)
                    if (view != null) {
                        updateUndoRedoState(view)
                        // The new page gets defaultState, not an override that belonged to the
                        // page just left.
                        view.applyState(defaultState)
                    }
                    prev.setEnabled(newPage > 0)
                    next.setEnabled(newPage + 1 < background.size)
                }
            })
            pageFrame.addView(
                navigator,
                FrameLayout.LayoutParams(
                    WRAP_CONTENT,
                    WRAP_CONTENT
                ).apply { this.gravity = Gravity.TOP or Gravity.END })

            // currentPage already holds the target, so the jump below reaches onPageSelected with
            // equal old and new pages and saves nothing.
            if (currentPage > 0)
                pager.setCurrentItem(currentPage, false)
        } else {
            // The single page gets its own edit stack from the stored data, wired to stateChanged.
            val stack = EditStack(this.annotData[0]) { stateChanged() }
            val pageFrame = EditablePageAdapter.createPageView(
                activity, cordova.getExecutor(), background[0], stack,
                pageWidth, pageHeight, readOnly, defaultState, this.tempDir
            ) { state -> this.onToolStateOverride(state) }
            this.pageContainer = pageFrame
            this.pageFrame = pageFrame
        }

        // Black backdrop at 80% opacity: 255 * 0.8 + 0.5 = 204.5, which truncates to an alpha of
        // 204.
        this.pageFrame?.setBackgroundColor(Color.argb((255 * 0.8f + 0.5f).toInt(), 0, 0, 0))
        if (useActionMode && activity is AppCompatActivity) {
            this.contentView = this.pageFrame
            // This handler is the callback, so the mode's lifetime drives onCreateActionMode and
            // onDestroyActionMode.
            val mode = activity.startSupportActionMode(this)
            if (mode != null) {
                this.actionMode = mode
                val button =
                    cordova.getActivity().findViewById<View?>(R.id.action_mode_close_button)
                // The close button is rewired so it also does nothing while the active tool is
                // locked, like the back press.
                button?.setOnClickListener {
                    val view = (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                    if (view == null || !view.activeTool.isLocked()) mode.finish()
                }
            }
            // Returns early even when no mode was started: the toolbar layout, keyboard tracking
            // and listener registration belong only to the path below.
            return
        }

        // Toolbar path: toolbar on top, page frame taking the remaining height by weight, spacer
        // at the bottom.
        val layout = LinearLayout(activity)
        this.contentView = layout
        layout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        layout.orientation = LinearLayout.VERTICAL

        val toolbar = Toolbar(activity, null)
        this.toolbar = toolbar
        layout.addView(toolbar, MATCH_PARENT, WRAP_CONTENT)
        layout.addView(this.pageFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f })

        // Resized to the keyboard height while the soft keyboard is shown
        val spacer = View(activity)
        layout.addView(spacer, MATCH_PARENT, 0)
        this.keyboardSpacer = spacer

        val decorView = activity.window.decorView
        // The listener is registered on the content view of the window; finishEditing removes it
        // from the same view.
        decorView.findViewById<View>(android.R.id.content).viewTreeObserver
            .addOnGlobalLayoutListener(keyboardListener)
        keyboardListener.rootView = decorView
        keyboardListener.density = decorView.resources.displayMetrics.density
        keyboardListener.onKeyboardVisibilityChanged = ::onKeyboardStateChange

        toolbar.inflateMenu(R.menu.form_viewer_action_drawing)
        val menu = toolbar.menu
        bindMenuItems(menu)
        // The toolbar background follows the system night mode: black in night mode, light gray
        // otherwise.
        if ((activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            toolbar.setBackgroundColor(Color.rgb(0, 0, 0))
        } else {
            toolbar.setBackgroundColor(Color.rgb(238, 238, 238))
        }
        // Top padding equal to the status bar height keeps the toolbar items below the status bar.
        toolbar.setPadding(0, DisplayUtils.getStatusBarHeight(activity), 0, 0)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationOnClickListener { handleBackPress() }

        this.contentView?.also { contentView ->
            contentView.alpha = 0f
            cordova.attachView(contentView)
            // The menu state is applied once the fade-in has finished.
            contentView.setAlphaAnimated(1f) { updateMenuState(menu) }
        }

        toolbar.setOnMenuItemClickListener { item ->
            val handled = handleMenuItem(item)
            // After a handled click the menu is refreshed and the effective state is pushed to the
            // draw view; unknown items return false.
            if (handled) {
                updateMenuState(menu)
                (pageContainer as? EditablePageAdapter.PageHost)?.getDrawView()
                    ?.applyState(toolState ?: defaultState)
            }
            handled
        }

        // Registers this handler with the host; handleBackPress unregisters it when editing ends.
        cordova.registerListener(this)
    }

    /**
     * Makes room for the soft keyboard and zooms the page so it fills the area left above it.
     */
    private fun onKeyboardStateChange(visible: Boolean, height: Int) {
        val spacer = this.keyboardSpacer
        if (visible) {
            savedZoom = 0f
            val pageView = pageContainer as EditablePageAdapter.PageHost?
            if (pageView != null) {
                val zoomLevel = pageView.getZoomLevel()

                val containerHeight = pageFrame?.getHeight() ?: 0
                val margin = 2 * pageView.getMargin()
                // Height of the page at zoom 1 plus margins on both sides. For example, a 1200 px
                // draw view at zoom 1.5 is 800, and with a margin of 20 this gives 840.
                val drawHeight = (pageView.getDrawView()?.getHeight() ?: 0) / zoomLevel + margin
                // Continuing the example, a 1000 px container with a 400 px keyboard leaves 600.
                val visibleHeight = containerHeight - height

                spacer?.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, height))

                // Zoom in so the page fills the area left above the keyboard
                if (visibleHeight > 0 && visibleHeight < drawHeight) {
                    this.savedZoom = zoomLevel
                    // The new zoom is 840 / 600 * 1.5 = 2.1. The old zoom is kept so the keyboard
                    // hiding can restore it.
                    pageView.setZoomLevel(drawHeight / visibleHeight * zoomLevel)
                }

                // scroll to selection
                cordova.getExecutor().launch {
                    // Waits 100 ms, then asks the scroll container to bring the draw view's focus
                    // rect on screen, relative to its first child.
                    delay(100)
                    val focusRect = pageView.getFocusRect()
                    if (focusRect != null) {
                        val scrollView = pageView.getScrollView()
                        if (scrollView != null && scrollView.getChildCount() > 0) {
                            val child = scrollView.getChildAt(0)
                            scrollView.requestChildRectangleOnScreen(child, focusRect, false)
                        }
                    }
                }
            } else {
                spacer?.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, height))
            }
        } else {
            // Hiding the keyboard collapses the spacer and restores a zoom saved when it appeared.
            spacer?.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, 0))
            if (savedZoom > 0) {
                (pageContainer as EditablePageAdapter.PageHost?)?.setZoomLevel(savedZoom)
                savedZoom = 0f
            }
        }
    }

    /**
     * A ViewPager that acts as a PageHost by passing each call on to the adapter's views for the
     * current item. When the adapter or index does not fit, each call falls back to null, a margin
     * of 0, or a zoom of 1.
     */
    internal class EditablePageViewPager(context: FragmentActivity) : ViewPager(context),
        EditablePageAdapter.PageHost {
        fun setPageAdapter(adapter: EditablePageAdapter) {
            super.setAdapter(adapter)
        }

        override fun getDrawView(): EditableDrawView? {
            val adapter = this.getAdapter()
            return if (adapter is EditablePageAdapter) adapter.getDrawView(
                this.getCurrentItem()
            ) else null
        }

        override fun getFocusRect(): Rect? {
            return getDrawView()?.focusRect
        }

        override fun getGraphicsData(): CharSequence? {
            val adapter = this.getAdapter()
            if (adapter is EditablePageAdapter) {
                val index = this.getCurrentItem()
                // Bounds are checked against editStacks, so an index outside the stacks yields
                // null instead of throwing.
                if (index >= 0 && index < adapter.editStacks.size) {
                    return adapter.editStacks.get(index).data
                }
            }
            return null
        }

        override fun getMargin(): Int {
            val adapter = this.getAdapter()
            if (adapter is EditablePageAdapter) {
                val index = this.getCurrentItem()
                if (index >= 0 && index < adapter.pageViews.size) {
                    return adapter.pageViews.get(index).getMargin()
                }
            }
            return 0
        }

        override fun getScrollView(): ScrollContainer? {
            val adapter = this.getAdapter()
            if (adapter is EditablePageAdapter) {
                val index = this.getCurrentItem()
                if (index >= 0 && index < adapter.pageViews.size)
                    return adapter.pageViews[index]
            }
            return null
        }

        override fun getZoomLevel(): Float {
            val adapter = this.getAdapter()
            if (adapter is EditablePageAdapter) {
                val index = this.getCurrentItem()
                if (index >= 0 && index < adapter.pageViews.size)
                    return adapter.pageViews.get(index)
                        .getZoomLevel()
            }
            // The neutral zoom of 1 when there is no page view for the current item.
            return 1f
        }

        override fun setZoomLevel(zoomLevel: Float) {
            val adapter = this.getAdapter()
            val pageView = if (adapter is EditablePageAdapter) {
                val index = this.getCurrentItem()
                if (index >= 0 && index < adapter.pageViews.size)
                    adapter.pageViews.get(index) else null
            } else null
            // Nothing happens when there is no page view for the current item.
            pageView?.setZoomLevel(zoomLevel)
        }

        override fun canScroll(
            v: View, checkV: Boolean, dx: Int, x: Int, y: Int
        ): Boolean {
            // A PageContainer child is treated as horizontally scrollable, so the pager leaves
            // drags inside a page to that page instead of turning the page.
            return v is EditablePageAdapter.PageContainer || super.canScroll(v, checkV, dx, x, y)
        }
    }

    companion object {
        /**
         * TAG is used for log messages; GRAPHIC_TOOL is the preference key for the selected tool
         * index, read in init and written in handleMenuItem.
         */
        private const val TAG = "EditAnnotationHandler"
        private const val GRAPHIC_TOOL = "AnnotTool.annot"
    }
}
