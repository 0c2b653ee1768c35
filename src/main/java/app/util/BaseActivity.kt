package app.util

import app.host.HostActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Subclasses must supply coroutineContext for the CoroutineScope.
 */
abstract class BaseActivity : HostActivity(), CoroutineScope
