package app.common

/**
 * The global error sink: set by the Application to report caught failures, or left null.
 */
var exceptionReporter: ((Throwable) -> Unit)? = null

/** The same sink under the name the login profile code uses. */
val coLog: ((Throwable) -> Unit)? get() = exceptionReporter
