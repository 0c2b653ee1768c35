/*
 * Fills a new array of n bytes from this SecureRandom.
 */
package app.crypto

import java.security.SecureRandom

fun SecureRandom.randomBytes(n: Int) = ByteArray(n).also(::nextBytes)
