package com.ralralio.utility.http

import java.io.IOException

/**
 * The message reads "<code> <reason>", e.g. "404 Not Found".
 */
open class HttpStatusException( reason: String, code: Int ) : IOException( "$code $reason" )
