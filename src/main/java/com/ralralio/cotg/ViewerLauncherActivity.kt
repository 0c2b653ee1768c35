/*
 * Decides what to show when a document-open request arrives. On first start it checks for a
 * signed-in user, builds a ViewerLaunchHelper and runs the request in a coroutine on the
 * activity's own scope. The number of installed books it returns then decides the outcome: one
 * closes the activity, several fill a selectable list, and a failure shows the error page. The
 * view switcher holds three pages: child 0 is progress, 1 is the list and 2 is the error. Without
 * a user, the error page offers a login button, and onActivityResult repeats the open flow after a
 * successful login.
 */
package com.ralralio.cotg

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralralio.cotg.library.BookListAdapter
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.BookItem
import com.ralralio.utility.ViewerLaunchHelper
import com.objectiflune.captureonthego.R
import app.common.CoroutineHelpers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.util.ConnectionConfig
import app.util.BottomDividerItemDecoration

class ViewerLauncherActivity : BaseActivity(), BookListAdapter.ItemListener {
    /**
     * Stays null until showLibrary runs; onConfigurationChanged relies on that to skip restyling
     * when no list is shown.
     */
    private var libraryAdapter: BookListAdapter? = null
    private lateinit var viewSwitcher: ViewAnimator
    /**
     * Makes onStart handle the open request once per activity instance, not again when the
     * activity returns to the foreground or comes back from the login screen.
     */
    private var started = false
    private var launchHelper: ViewerLaunchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.viewer_launcher)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        viewSwitcher = findViewById(R.id.view_switcher)
    }

    override fun onStart() {
        super.onStart()
        if (started)
            return
        started = true

        val settings = settings
        val user = settings.user
        if (user != null) {
            val intent = intent
            // True unless the launching intent explicitly passes standalone=false.
            val library = intent == null || intent.getBooleanExtra("standalone", true)
            // The callback ignores its argument and only switches to the progress page when the
            // helper reports a download.
            launchHelper = ViewerLaunchHelper(this, settings, library) { _ -> showProgressDownloading() }
            scope.launch {
                val helper = launchHelper
                val uri = this@ViewerLauncherActivity.intent.data
                if (helper != null && uri != null) {
                    try {
                        val installed = helper.handleOpenDocumentRequest(uri)
                        // With zero results neither branch runs, so the view switcher stays on
                        // whatever child it already shows.
                        if (installed.size == 1) {
                            finish()  // Single document, nothing left to show
                        }
                        if (installed.size > 1) {
                            showLibrary(installed)
                        }
                    } catch (ex: Throwable) {
                        // A cancellation from the activity scope ending is not reported as an
                        // error.
                        if (ex !is CancellationException)
                            showError(ex.localizedMessage ?: "Unknown error")
                    }
                }
            }
        } else {
            showError(getString(R.string.login_is_required))
            // This must come after showError, because showError hides this same button.
            val buttonError = findViewById<TextView>(R.id.button_error)
            buttonError.text = getString(R.string.log_in)
            buttonError.visibility = View.VISIBLE
            buttonError.setOnClickListener { launchLoginScreen() }
        }
    }

    private fun showError(message: String) {
        // Every error path goes through here, so the login button stays hidden unless the caller
        // shows it again afterwards.
        findViewById<TextView>(R.id.text_error).text = message
        viewSwitcher.displayedChild = errorPageIndex
        findViewById<TextView>(R.id.button_error).visibility = View.GONE
    }

    private fun showProgressDownloading() {
        findViewById<TextView>(R.id.text_progress).text = getString(R.string.progress_downloading)
        viewSwitcher.displayedChild = progressPageIndex
    }

    private val listPageIndex = 1

    private val errorPageIndex = 2

    private suspend fun installAndOpenDocument(item: BookItem) {
        // If no user is signed in any more, the activity closes without opening anything.
        if (settings.user == null) {
            finish()
            return
        }
        // Already installed: open it directly
        if (item.installed != null) {
            startActivity(Cotg.getInstance().createViewerIntent(item.bundleId, item.user, item.title, item.format, true))
            finish()
            return
        }
        // The progress page goes up before the download suspends, so the list is replaced while
        // waiting.
        showProgressDownloading()
        val bi = LibraryService.downloadAndInstallBook(this, LogSource.EXTERNAL, item, settings, false, false, false)
        if (bi != null)
            startActivity(Cotg.getInstance().createViewerIntent(bi.bundleId, bi.user, bi.title, bi.format, true))
        // finish runs whether or not a book came back, so a null result closes the activity
        // without opening the viewer; exceptions instead reach onItemClick, which shows them on
        // the error page.
        finish()
    }

    private fun showLibrary(installed: List<BookItem>) {
        val size = Point()
        // The current display size in pixels is handed to the adapter, the same measurement
        // onConfigurationChanged takes later.
        windowManager.defaultDisplay.getSize(size)
        val inflater = LayoutInflater.from(this)
        libraryAdapter = BookListAdapter(inflater, this, size, false, false)
        libraryAdapter?.items = installed.toTypedArray()
        libraryAdapter?.notifyDataSetChanged()
        val listView = findViewById<RecyclerView>(R.id.list_view)
        listView.adapter = libraryAdapter
        val line = CoroutineHelpers.dividerDrawable(this)
        // The divider decoration is added only when a drawable is available; otherwise the rows
        // have no separator.
        if (line != null)
            listView.addItemDecoration(BottomDividerItemDecoration(line))
        listView.layoutManager = LinearLayoutManager(this)
        viewSwitcher.displayedChild = listPageIndex
    }

    /**
     * The progress page is child 0, and its index is taken from DEFAULT_CODE.
     */
    private val progressPageIndex: Int
        get() = DEFAULT_CODE

    override val context: Context
        get() = this

    /**
     * The activity is its own coroutine scope, so the bare launch calls below and scope.launch in
     * onStart share the activity's lifetime.
     */
    override val scope: CoroutineScope
        get() = this

    override fun onInfoClick(infoButton: View, item: BookItem) {
    }

    override fun onItemClick(item: BookItem) {
        // Errors are handled the same way as in onStart, so a failed download or install ends on
        // the error page.
        launch {
            try {
                installAndOpenDocument((item))
            } catch (ex: Throwable) {
                if (ex !is CancellationException)
                    showError(ex.localizedMessage?: "Unknown error")
            }
        }
    }

    override fun onItemLongPress(item: BookItem) {
        // A long press does exactly what a tap does.
        onItemClick(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code 111 comes from launchLoginScreen. After a successful login, the same
            // open request is retried with the helper rebuilt here for the new settings.
            111 -> if (resultCode == Activity.RESULT_OK) {
                // The settings are reloaded so the newly signed-in user is seen; because started
                // is already true, the flow has to be repeated here. Any other result code leaves
                // the login-required error page in place.
                val settings = ConnectionConfig.load()
                this.settings = settings
                val activityIntent = this.intent
                val library = activityIntent == null || activityIntent.getBooleanExtra("standalone", true)
                launchHelper = ViewerLaunchHelper(this, settings, library) { _ -> showProgressDownloading() }
                launch {
                    val helper = launchHelper
                    val uri = intent.data
                    if (helper != null && uri != null) {
                        try {
                            val installed = helper.handleOpenDocumentRequest(uri)
                            if (installed.size == 1) {
                                finish()  // Single document, nothing left to show
                            }
                            if (installed.size > 1) {
                                showLibrary(installed)
                            }
                        } catch (ex: Throwable) {
                            if (ex !is CancellationException)
                                showError(ex.localizedMessage ?: "Unknown error")
                        }
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        var adapter = libraryAdapter
        if (adapter != null) {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val oldStyle = adapter.cellStyle
            // For example, a 1200 px wide window with lib_large_cell_size at 900 px gives style 1,
            // while a 700 px window gives style 0.
            val newStyle = if (size.x >= Cotg.getInstance().resources.getDimensionPixelSize(R.dimen.lib_large_cell_size)) 1 else 0
            adapter.cellStyle = newStyle
            // The list is rebound only when the style actually flips, so a rotation that keeps the
            // same style costs nothing.
            if (oldStyle != newStyle)
                adapter.notifyDataSetChanged()
        }
    }

    /**
     * Starts the login screen; after a successful login onActivityResult reloads the settings and
     * rebuilds the helper with them. NO_HISTORY keeps the login screen off the back stack.
     */
    private fun launchLoginScreen() {
        val intent = Intent().setClassName(this, "com.ralralio.cotg.LoginScreen")
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivityForResult(intent, 111)
    }

    companion object {
        private const val DEFAULT_CODE = 0
    }
}
