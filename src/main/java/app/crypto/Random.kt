package app.crypto

import java.security.SecureRandom

fun SecureRandom.randomBytes(count: Int): ByteArray = ByteArray(count).also { nextBytes(it) }
