/*
 * Pairs a view model class with the function that builds it from extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import app.functions.UnaryFunction

class ViewModelInitializer<T: ViewModel>(
    val clazz: Class<T>,
    val initializer: UnaryFunction<CreationExtras, T>
)
