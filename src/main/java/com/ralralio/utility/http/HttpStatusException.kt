package com.ralralio.utility.http

import java.io.IOException

/**
 * The message reads "<code> <reason>", e.g. "404 Not Found".
 */
open class HttpStatusException( reason: String, code: Int ) : IOException( "$code $reason" )

/**
 * Throws an [HttpStatusException] unless the status is 2xx.
 */
fun app.cronet.HttpResponse<*>.ensureSuccess()
{
    if ( statusCode !in 200..299 )
        throw HttpStatusException( statusMessage, statusCode )
}
