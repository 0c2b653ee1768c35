package app.util

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineName

/***
 * Provides a simple scoped coroutine mechanism for DialogFragments.
 * With this class, you can invoke coroutines directly in the same context
 * of the fragment; they run on the main thread and are cancelled when the
 * fragment is destroyed.
 */

open class ScopedFragment: DialogFragment(), CoroutineScope {

    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main +
                job +
                CoroutineName(this::class.java.simpleName)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, so using the scope before onCreate fails on the uninitialized lateinit
        // job.
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After cancel, coroutines launched in this scope are cancelled at once.
        job.cancel()
    }
}
