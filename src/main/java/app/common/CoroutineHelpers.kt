package app.common

/**
 * The global error sink: set by the Application to report caught failures, or left null.
 */
var exceptionReporter: ((Throwable) -> Unit)? = null
