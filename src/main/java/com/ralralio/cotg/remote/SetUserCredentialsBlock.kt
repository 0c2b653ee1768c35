package com.ralralio.cotg.remote

import app.util.ConnectionConfig

internal suspend fun setUserCredentialsBlock(
    login: String,
    password: String,
    url: String,
    keepLoggedIn: Boolean
): LoginManager.AuthResult? {
    // Check if the account exists
    val (exists, fullName) = LoginManager.checkAccountExist(url, login, password)
    // An empty or missing full name returns null, even when exists is true.
    if (fullName.isNullOrEmpty()) return null

    var config = ConnectionConfig(url)
    // An unknown account gets a config holding only the URL.
    if (!exists) { // account does not exist
        return LoginManager.AuthResult(1, config)
    } else {
        config = ConnectionConfig(login, password, fullName, url, keepLoggedIn, null, 0)
        // Without keep-logged-in, success is returned without fetching or storing an auth token.
        if (!keepLoggedIn) {
            return LoginManager.AuthResult(0, config)
        }
    }

    // Read the encrypted authtoken
    val depotIdentity = Apollo(config).depotIdentity()
    // A missing or non-string token is reported as its own failure.
    val encryptedAuthToken = depotIdentity["authtoken"] as? String
    if (encryptedAuthToken == null) {
        return LoginManager.AuthResult(11, config)
    }

    // Authenticate the user.
    val ret = LoginManager.validateAuthToken(config.url, config.depot, encryptedAuthToken)
    if (ret != 0) return LoginManager.AuthResult(ret, config)

    // Make sure we now have a receipt
    val objLuneReceipt = depotIdentity["X-ObjLune-AuthCode"] as? String
    if (!Apollo.util.isValidAuthCode(login, encryptedAuthToken, objLuneReceipt)) {
        return LoginManager.AuthResult(21, config)
    }

    // Generate the configuration with the validated token.
    config = ConnectionConfig(login, password, fullName, url, true, encryptedAuthToken, 0)
    return LoginManager.AuthResult(0, config)
}

/** Checks the account; on an on-premise server also its auth token and licence authcode. */
internal suspend fun Apollo.login(user: String, password: String) =
    setUserCredentialsBlock(user, password, config.url!!, config.isOps)
