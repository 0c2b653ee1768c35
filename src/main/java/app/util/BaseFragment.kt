/*
 * Gives a ListFragment a main-thread coroutine scope whose plain Job is made in onCreate and
 * cancelled in onDestroy, so launched coroutines end with the fragment and one failing child
 * cancels the rest.
 */
package app.util

import android.os.Bundle
import androidx.fragment.app.ListFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineName

open class BaseFragment : ListFragment(), CoroutineScope {
    lateinit var job: Job

    /**
     * Reading this before onCreate throws, since job is lateinit.
     */
    final override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineName(javaClass.simpleName)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        job = Job()
    }

    final override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
