/*
 * Gives fragments a main-thread coroutine scope named after the subclass, whose Job is created in
 * onCreate and cancelled in onDestroy, so coroutines launched in between end with the fragment.
 */
package app.util

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName

open class CoroutineFragment: Fragment(), CoroutineScope {
	lateinit var job: Job
	
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		job = Job()
	}
	
	override fun onDestroy() {
		super.onDestroy()
		job.cancel()
	}
	
	final override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main + job + CoroutineName(javaClass.simpleName)
}
