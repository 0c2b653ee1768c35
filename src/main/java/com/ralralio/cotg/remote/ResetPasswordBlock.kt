/*
 * Asks the server at url to reset the password for login and email.
 */
package com.ralralio.cotg.remote

internal suspend fun resetPasswordBlock(url: String, login: String, email: String) {
    Apollo(url).callRemote("resetPassword", listOf(login, email), false)
}
