/*
 * Merges the Emitter and TypedFunction contracts over one type, adding no members.
 */
package app.async

import app.lang.TypedFunction

interface Sink<R> : Emitter<R>, TypedFunction<R>
