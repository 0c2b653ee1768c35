package app.util

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.objectiflune.captureonthego.R
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineName

abstract class RalralioActivity : BaseActivity(), CoroutineScope {
    lateinit var job: Job
    var isStarted = false

    /**
     * Reads job, so it throws if used before onCreate has created it.
     */
    final override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineName(javaClass.simpleName)

    open val toolbar: Toolbar?
        get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created after super.onCreate, so anything super.onCreate calls must not launch
        // coroutines in this scope. A supervisor, so one failed coroutine (a banner fetch logged by
        // its LogExceptionHandler) does not cancel the screen's others.
        job = SupervisorJob()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onStart() {
        super.onStart()
        // True only between a completed super.onStart and the start of onStop.
        isStarted = true
    }

    override fun onStop() {
        isStarted = false
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            android.R.id.home -> {
                // The Up button only finishes this activity and does not navigate to a parent.
                finish()
                true
            }
            else              -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pops a fragment with the matching tag from the backstack, if it is somewhere in the
     * backstack.
     *
     * @param tag identifies the fragment to pop
     */
    fun popFragmentByTag(tag: String) {
        try {
            val fm = supportFragmentManager
            // Works because showFragmentIfAbsent uses the tag both as fragment tag and back stack
            // name.
            if (fm.findFragmentByTag(tag) != null) {
                fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Log.w("RalralioActivity", ex.message ?: ex.javaClass.name)
        }
    }

    /**
     * Pops the dialog fragment indicated by the tag if it is present; if it is not found,
     * creates the fragment, adds it to the backstack, and shows it.
     *
     * @param tag identifies the fragment
     * @param creator creates the fragment if it is not found
     */
    fun showFragmentIfAbsent(tag: String, creator: () -> DialogFragment) {
        try {
            val fm = supportFragmentManager
            val fragment = fm.findFragmentByTag(tag)
            // Acts as a toggle: an existing dialog with this tag is removed by popping its back
            // stack entry.
            if (fragment is DialogFragment) {
                fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                val newFragment = creator()
                val transaction = fm.beginTransaction()
                // The back stack entry name must equal the fragment tag for the pops to find it.
                transaction.addToBackStack(tag)
                if (showsFragmentsFullScreen(this)) {
                    transaction.add(android.R.id.content, newFragment, tag)
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    transaction.commit()
                } else {
                    // Show as a dialog
                    newFragment.show(transaction, tag)
                }
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Log.w("RalralioActivity", ex.message ?: ex.javaClass.name)
        }
    }

    /**
     * Starts an activity iff the intent matches an activity registered to handle this intent.
     *
     * @param intent specifying the activity to start
     */
    fun startActivitySafely(intent: Intent) {
        // resolveActivity returns null when no installed activity handles the intent.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Starts an activity chooser iff more than one activity is registered to handle this
     * intent; starts the activity directly if exactly one is.
     *
     * @param intent specifying the activity to start
     */
    fun startChooserActivity(intent: Intent, chooserTitle: String?) {
        // Verify that it will actually work
        if (chooserTitle == null) {
            // Without a title no chooser is shown, and only the direct start is tried.
            startActivitySafely(intent)
        } else {
            val activities = packageManager.queryIntentActivities(intent, 0)
            // A chooser appears only when more than one activity matches. With none, a toast is
            // shown instead of throwing.
            if (activities.size > 1) {
                startActivity(Intent.createChooser(intent, chooserTitle))
            } else if (activities.size == 1) {
                startActivity(intent)
            } else {
                Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Phones show dialog fragments full screen; tablets (600 dp and up) show them as dialogs. */
fun showsFragmentsFullScreen(activity: android.app.Activity) = activity.resources.configuration.smallestScreenWidthDp < 600
