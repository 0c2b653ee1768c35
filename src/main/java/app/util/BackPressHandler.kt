/*
 * Lets an implementer react to a back press, returning a Boolean result.
 */
package app.util

interface BackPressHandler {
    fun handleBackPress(): Boolean
}
