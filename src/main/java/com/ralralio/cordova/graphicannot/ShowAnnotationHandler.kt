/*
 * Shows read-only annotated pages full screen and, when the viewer closes, reports the index of
 * the page being viewed through the callback. run() builds either a pager over all backgrounds or
 * a single page view and gives it a translucent black backdrop. It then hosts that view in a
 * support action mode, or in a vertical layout under a toolbar that is registered as a back-press
 * listener. Both paths share the previous/next menu items, handleMenuItem for moving between pages
 * and updateNavButtons for enabling them. closeViewer fades out and detaches the container, sends
 * the result and then calls onDismiss.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Color
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.listener.PageChangeListener
import app.util.BackPressHandler
import app.util.DisplayUtils
import app.util.setAlphaAnimated
import app.widget.PagerView
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import com.objectiflune.captureonthego.R
import cordova.webview.CordovaHost
import cordova.webview.getActivity
import cordova.webview.getExecutor
import cordova.webview.getTempFile
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class ShowAnnotationHandler(
  private val background: Array<Uri?>,
  private val data: Array<String?>,
  private val pageWidth: Int,
  private val pageHeight: Int,
  private val startPage: Int,
  private val useActionMode: Boolean,
  private val cordova: CordovaHost,
  private val callbackContext: CallbackContext,
  private val onDismiss: () -> Unit,
) : Runnable, ActionMode.Callback, BackPressHandler {

  /**
   * Fixed to true and passed to whichever page builder run uses.
   */
  private val interactive: Boolean = true

  /**
   * The view attached to the host: the pager frame on the action-mode path, or the toolbar layout
   * otherwise.
   */
  private var viewerContainer: ViewGroup? = null
  private var pagerFrame: FrameLayout? = null
  /**
   * Stays null when there is only one background, so navigation does nothing and the reported page
   * is 0.
   */
  private var pager: PagerView? = null
  private var previousItem: MenuItem? = null
  private var nextItem: MenuItem? = null

  private fun closeViewer() {
    try {
      viewerContainer?.let { view ->
        view.setAlphaAnimated(0.0F) {
          // Detaching waits for the fade-out to finish, but the result below is sent right away.
          cordova.detachView(view)
        }
      }

      callbackContext.sendPluginResult(
        PluginResult(
          PluginResult.Status.OK,
          pager?.currentItem ?: 0,
        ),
      )
    } finally {
      // The finally block makes onDismiss run even if sending the result throws.
      onDismiss()
    }
  }

  private fun handleMenuItem(item: MenuItem): Boolean {
    val pv = pager
    return when (item.itemId) {
      R.id.mitem_previous -> {
        if (pv != null) {
          val idx = pv.currentItem
          // At the first page the request is ignored but still reported as handled.
          if (idx > 0) {
            pv.setCurrentItem(idx - 1, true)
          }
        }
        true
      }
      R.id.mitem_next -> {
        if (pv != null) {
          val idx = pv.currentItem + 1
          // With 3 backgrounds at index 2, idx becomes 3, which is not below 3, so the pager stays
          // put.
          if (idx < background.size) {
            pv.setCurrentItem(idx, true)
          }
        }
        true
      }
      else -> false
    }
  }

  // BackPressHandler
  override fun handleBackPress(): Boolean {
    closeViewer()
    // This is registered only on the toolbar path, so unregistering here balances the call at the
    // end of run.
    cordova.unregisterListener(this)
    return true
  }

  // ActionMode.
  override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean =
    handleMenuItem(item)

  /**
   * On the action-mode path run does not attach the container, so it is faded in here when the
   * mode starts.
   */
  override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    // Show viewer container.
    viewerContainer?.apply {
      alpha = 0.0F
      cordova.attachView(this)
      this.setAlphaAnimated(1.0F)
    }

    mode.menuInflater.inflate(R.menu.form_viewer_action_drawing_nav, menu)
    previousItem = menu.findItem(R.id.mitem_previous)
    nextItem = menu.findItem(R.id.mitem_next)
    pager?.addOnPageChangeListener(PageChangeListener(mode))
    return true
  }

  override fun onDestroyActionMode(actionMode: ActionMode) {
    // Ending the action mode closes the viewer and sends the result.
    closeViewer()
  }

  override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
    updateNavButtons()
    return true
  }

  private fun updateNavButtons() {
    val idx = pager?.currentItem ?: 0
    previousItem?.setEnabled(idx > 0)
    // With 3 pages at index 0, previous is disabled and next enabled; at index 2 it is the
    // reverse.
    nextItem?.setEnabled(idx + 1 < background.size)
  }

  // Runnable
  override fun run() {
    val activity = cordova.getActivity()

    var pagerFrame: FrameLayout? = null
    var pager: PagerView? = null

    // Only more than one background gets a pager; a single page is built directly from
    // background[0] and data[0].
    if (background.size > 1) {
      pagerFrame = FrameLayout(activity).also {
        pager = PagerView(activity).also { pv ->
          pv.adapter = ReadonlyPageAdapter(
            activity,
            cordova.getExecutor(),
            background,
            data,
            pageWidth,
            pageHeight,
            interactive,
            cordova.getTempFile(),
          )
          it.addView(pv, FrameLayout.LayoutParams(-1, -1))

          // Clamps startPage into range: -1 becomes 0, and 9 with 4 pages becomes 3; only a
          // nonzero position is set, without animation.
          val initialPage = min(max(0, startPage), background.size - 1)
          if (initialPage > 0) {
            pv.setCurrentItem(initialPage, false)
          }
        }
      }
    } else {
      // Only one page.
      pagerFrame = ReadonlyPageAdapter.createPageView(
        activity,
        cordova.getExecutor(),
        background[0],
        data[0],
        pageWidth,
        pageHeight,
        interactive,
        cordova.getTempFile(),
      )
    }

    // 255 * 0.8 rounds to 204, giving a black backdrop that is about 80% opaque.
    pagerFrame?.setBackgroundColor(Color.argb((255 * 0.8F).roundToInt(), 0, 0, 0))
    this.pagerFrame = pagerFrame
    this.pager = pager

    // Action mode needs the support API, so any other activity falls back to the toolbar layout
    // even when useActionMode is set.
    if (useActionMode && activity is AppCompatActivity) {
      this.viewerContainer = pagerFrame
      activity.startSupportActionMode(this)
    } else {
      val layout = LinearLayout(activity).also {
        it.layoutParams = LinearLayout.LayoutParams(-1, -1)
        it.orientation = LinearLayout.VERTICAL
      }

      viewerContainer = layout

      // Populate the container.
      val toolbar = Toolbar(activity, null).also {
        // Full width (-1) and wrap-content height (-2).
        layout.addView(it, -1, -2)
      }

      // Populate the viewer.
      layout.addView(pagerFrame, -1, -1)

      // Define menu for toolbar.
      toolbar.inflateMenu(R.menu.form_viewer_action_drawing_nav)

      // Cache MenuItems.
      val menu = toolbar.menu
      previousItem = menu.findItem(R.id.mitem_previous)
      nextItem = menu.findItem(R.id.mitem_next)

      // Setup toolbar.
      toolbar.setBackgroundColor(Color.rgb(238, 238, 238))
      // Top padding equal to the status bar height keeps the toolbar content below the status bar.
      toolbar.setPadding(0, DisplayUtils.getStatusBarHeight(activity), 0, 0)
      toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
      toolbar.setNavigationOnClickListener { handleBackPress() }

      // Show viewer container.
      viewerContainer?.apply {
        alpha = 0.0F
        cordova.attachView(this)
        this.setAlphaAnimated(1.0F) {
          // The nav buttons are first enabled or disabled once the fade-in ends.
          updateNavButtons()
        }
      }

      // Take care of the events.
      toolbar.setOnMenuItemClickListener { handleMenuItem(it) }
      pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
          updateNavButtons()
        }
      })

      cordova.registerListener(this)
    }
  }
}
