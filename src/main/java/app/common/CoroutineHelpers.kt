package app.common

/** The global error reporter: the Application sets it; null reports nothing. */
var exceptionReporter: ((Throwable) -> Unit)? = null
