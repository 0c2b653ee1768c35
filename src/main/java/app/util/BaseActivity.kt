/*
 * Base for activities that also act as coroutine scopes; subclasses must supply coroutineContext.
 */
package app.util

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

abstract class BaseActivity : AppCompatActivity(), CoroutineScope
