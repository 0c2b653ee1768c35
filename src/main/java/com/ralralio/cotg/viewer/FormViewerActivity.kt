/*
 * Hosts a stack of FormViewerFragment instances and turns the callback-based permission and
 * activity-result APIs into suspend functions. Each suspend call takes a fresh 16-bit request code
 * and parks its continuation in a SparseArray under that code. The matching
 * onRequestPermissionsResult or onActivityResult then removes the entry and resumes it. Back
 * presses go from the top fragment's cordova object, to its child content fragment, to its
 * handlers in reverse order, then to the activity-level fragment, and only then to the default. A
 * preference listener, registered between onStart and onStop, keeps the screen-on flag in step
 * with the no-sleep setting.
 */
package com.ralralio.cotg.viewer

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.commit
import com.google.android.material.snackbar.Snackbar
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.BackPressHandler
import app.util.DialogBuilder
import app.util.DialogUtils
import app.util.setAlphaAnimated
import java.security.InvalidParameterException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import app.display.getDialogMargin
import app.model.HashtagParser
import app.viewer.listeners.BackStackListener
import app.viewer.listeners.BaseViewerActivity

class FormViewerActivity : BaseViewerActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    var permissionRequestCode = 0
        set(value) {
            // Masking keeps codes in 0..65535, so incrementing past 65535 wraps the counter to 0.
            field = value and 0xffff
        }
    var activityRequestCode = 0
        set(value) {
            // Separate counter from the permission one, with the same 16-bit wrap.
            field = value and 0xffff
        }
    /**
     * Pending permission requests keyed by request code, each holding the continuation and the
     * permissions already granted before asking.
     */
    val permissionCallbacks = SparseArray<Pair<CancellableContinuation<Array<out String>>, Array<String>>>()
    /**
     * Pending launches keyed by request code; an entry lives until its result arrives or the
     * launch throws.
     */
    val activityResultCallbacks = SparseArray<CancellableContinuation<Pair<Int, Intent?>>>()

    /**
     * Only the most recently added fragment is checked, so this is null when there are no
     * fragments or the top one is of another type.
     */
    internal fun findFormViewerFragment(): FormViewerFragment? {
        return supportFragmentManager.fragments.lastOrNull() as? FormViewerFragment
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The entry is removed before resuming, so a repeated result for the same code is ignored;
        // codes with no entry only reach the superclass.
        activityResultCallbacks.get(requestCode)?.let {
            activityResultCallbacks.delete(requestCode)
            it.resume(resultCode to data)
        }
    }

    @Deprecated("Deprecated in Java")
    public override fun onBackPressed() {
        val fragmentViewer = findFormViewerFragment()
        // A stage that reports the press as handled stops the chain, so earlier stages take
        // precedence and the default runs only if none handles it.
        if (fragmentViewer?.cordova?.onBackPressed() == true) return
        val childFragment = fragmentViewer?.childFragmentManager?.findFragmentById(R.id.content_frame)
        if (childFragment is BackPressHandler && childFragment.handleBackPress()) return
        // The list is walked in reverse, so its last handler gets the first chance.
        fragmentViewer?.handlers?.reversed()?.forEach {
            if (it.handleBackPress()) return
        }
        val activityFragment = supportFragmentManager.findFragmentById(android.R.id.content)
        if (activityFragment is BackPressHandler && activityFragment.handleBackPress()) return
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a failed session check the activity gets no layout and no fragment.
        if (!requireValidSession(false)) {
            return
        }
        setContentView(R.layout.form_viewer_activity)
        setupToolbarAndDrawer()

        // The first fragment gets the launching intent under "intent" and is not put on the back
        // stack.
        supportFragmentManager.commit {
            add(R.id.fragment_container, FormViewerFragment().apply {
                arguments = Bundle().apply { putParcelable("intent", intent) }
            })
        }
        supportFragmentManager.addOnBackStackChangedListener(BackStackListener(supportFragmentManager, this))
    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // Only an ACTION_VIEW aimed explicitly at this activity class opens another form; any
        // other intent goes to the top fragment's listeners for its action.
        val isFormViewForThisActivity = intent.action == Intent.ACTION_VIEW && intent.component == ComponentName(this, FormViewerActivity::class.java)
        if (!isFormViewForThisActivity) {
            findFormViewerFragment()?.also {
                // The listeners are copied under the lock and called after it is released, so a
                // listener can change the registry without a concurrent-modification error.
                synchronized(it.intentListeners) {
                    it.intentListeners[intent.action]?.toTypedArray()
                }?.forEach { listener -> listener(intent) }
            }
            return
        }

        // Each further form stacks a new fragment with slide animations and a back-stack entry, so
        // back returns to the previous form.
        supportFragmentManager.commit {
            setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_out)
            add(R.id.fragment_container, FormViewerFragment().apply {
                arguments = Bundle().apply { putParcelable("intent", intent) }
            })
            addToBackStack(null)
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The result lists the permissions held before asking, followed by those granted now; e.g.
        // held CAMERA plus newly granted RECORD_AUDIO gives [CAMERA, RECORD_AUDIO]. Unknown codes
        // go to the superclass.
        permissionCallbacks.get(requestCode)?.let {
            permissionCallbacks.delete(requestCode)
            it.first.resume(it.second + getGrantedPermissions(permissions, grantResults))
        } ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSearchRequested(): Boolean {
        // Returns false when there is no top FormViewerFragment to enter search mode.
        return findFormViewerFragment()?.let {
            it.startSearchMode()
            true
        } ?: false
    }

    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String) {
        when (key) {
            AutoDownloadSettings.PrefKeys.noSleepKey -> {
                if (pref.getBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, false)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is applied here as well as in the listener, because changes made while stopped
        // raise no callback after the unregister in onStop.
        AppPrefs.get(this).also { pref ->
            pref.registerOnSharedPreferenceChangeListener(this)
            if (pref.getBoolean(AutoDownloadSettings.PrefKeys.noSleepKey, false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun onStop() {
        AppPrefs.get(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    override fun recreateToolbar() {
        // Visibility is read before super rebuilds the toolbar, and a toolbar that was hidden is
        // faded to alpha 0 afterwards; without a toolbar nothing is rebuilt.
        val isShown = (toolbar ?: return).visibility == View.VISIBLE
        super.recreateToolbar()
        if (!isShown) {
            toolbar?.setAlphaAnimated(0f, onEnd = null)
        }
    }

    @Suppress("SuspendFunctionOnCoroutineScope")
    suspend fun startActivityForResult(intent: Intent): Pair<Int, Intent?> = suspendCancellableCoroutine {
        // The counter is incremented before use, so the first code is 1.
        activityRequestCode++
        activityResultCallbacks.put(activityRequestCode, it)
        try {
            startActivityForResult(intent, activityRequestCode)

        } catch (e: Throwable) {
            activityResultCallbacks.delete(activityRequestCode)
            val message = e.localizedMessage
            Toast.makeText(this, message ?: "", Toast.LENGTH_LONG).show()
            throw e
        }
    }

    @Suppress("SuspendFunctionOnCoroutineScope")
    suspend fun requestPermissions(permissions: Array<out String>, needAllPermissions: Boolean, requester: FormViewerActivity, @StringRes rationalText: Int): Array<out String> = suspendCancellableCoroutine {
        // Resumes at once when every permission is held, or when at least one is and
        // needAllPermissions is false; e.g. 1 of 2 held with false returns that one without
        // prompting. An empty array also returns at once, as an empty result.
        val granted = permissions.map { ContextCompat.checkSelfPermission(requester, it) }
        val grantedCount = granted.count { it == PackageManager.PERMISSION_GRANTED }
        if (grantedCount == permissions.size || (grantedCount > 0 && !needAllPermissions)) {
            it.resume(getGrantedPermissions(permissions, granted.toIntArray()))
        } else {
            // Splits by index into held and denied; only the denied ones are requested, and the
            // held ones are stored to head the result.
            val (granted2, denied) = permissions.withIndex().partition { (i) -> granted[i] == PackageManager.PERMISSION_GRANTED }
            permissionRequestCode++
            val requestCode = permissionRequestCode
            permissionCallbacks.put(requestCode, it to granted2.map { (_, c) -> c }.toTypedArray())
            try {
                // The denied list is non-empty here, and only its first entry decides whether a
                // rationale is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(requester, denied.first().value)) {
                    // The request is made only when the user taps OK on an indefinite snackbar,
                    // and the continuation stays pending until the result arrives.
                    val snackbar = Snackbar.make(findViewById(android.R.id.content), rationalText, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(snackbar.context.getText(android.R.string.ok)) {
                        ActivityCompat.requestPermissions(requester, denied.map { (_, c) -> c }.toTypedArray(), requestCode)
                    }
                    snackbar.show()
                } else {
                    ActivityCompat.requestPermissions(requester, denied.map { (_, c) -> c }.toTypedArray(), requestCode)
                }
            } catch (e: Throwable) {
                // If showing or requesting throws, the pending entry is dropped and the exception
                // reaches the caller.
                permissionCallbacks.delete(requestCode)
                throw e
            }
        }
    }

    companion object {
        fun getGrantedPermissions(permissions: Array<out String>, granted: IntArray): Array<out String> {
            // Pairs permissions with results by index and keeps the granted ones in input order;
            // arrays of different length raise InvalidParameterException.
            if (permissions.size != granted.size) {
                throw InvalidParameterException("permissions.count != granted.count")
            }
            return permissions.indices.filter { granted[it] == PackageManager.PERMISSION_GRANTED }.map {
                permissions[it]
            }.toTypedArray()
        }

        @SuppressLint("SetTextI18n")
        inline fun createBlankFormDialog(activity: Context, templateTitle: String, l: BlankFormDialogBuilder.() -> Unit): BlankFormDialogBuilder {
            val contentView = getDialogMargin(activity)
            val titleInput = EditText(activity).apply {
                inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES
                setText(HashtagParser.stripHashtag(templateTitle) + SimpleDateFormat(" yyyy-MM-dd HH:mm", Locale.US).format(Date()))
            }
            val decoration = FrameLayout(activity).apply {
                addView(titleInput, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The field's own padding is subtracted from the dialog margin, clamped at
                    // zero; e.g. margin 24 and padding 8 give 16, so margin plus padding equals
                    // 24.
                    leftMargin = max(0, contentView - titleInput.paddingLeft)
                    rightMargin = max(0, contentView - titleInput.paddingRight)
                    topMargin = 0
                    bottomMargin = 0
                })
            }
            // The message embeds the unstripped template title, and the framed input becomes the
            // dialog's view.
            return BlankFormDialogBuilder(DialogUtils.buildMessageDialog(activity, activity.getString(R.string.new_form_message, templateTitle), activity.getString(R.string.new_form_title)) {
                builder.setView(decoration)
            }, titleInput).apply(l)
        }

        /**
         * Keeps the dialog builder and the title field together so callers can reach the entered
         * title.
         */
        class BlankFormDialogBuilder(
                val dialogBuilder: DialogBuilder,
                val titleInput: EditText
        ) {
            /**
             * The action runs for the Cancel button and also when the dialog is cancelled in other
             * ways, such as by the back key.
             */
            inline fun onCancel(crossinline action: () -> Unit) {
                dialogBuilder.builder.setNegativeButton(android.R.string.cancel) { _, _ -> action() }
                dialogBuilder.builder.setOnCancelListener { action() }
            }
        }
    }
}
