/*
 * Declares a value source readable through get or viewable as a Completable.
 */
package app.async

import app.functions.NoArgFunction

interface Deferred<V> : Waitable<V>, NoArgFunction<V> {

    fun get():V

    fun asCompletable():Completable<V>

    interface Completable<V> : Sink<V>, NoArgFunction<V>

}
