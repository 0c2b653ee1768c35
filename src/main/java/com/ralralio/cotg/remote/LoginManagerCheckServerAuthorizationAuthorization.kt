package com.ralralio.cotg.remote

import app.util.ConnectionConfig

internal suspend fun checkServerAuthorizationAuthorization(config: ConnectionConfig): Int {
    val identity = Apollo(config).getDepotIdentity() as Map<*, *>
    val token = identity["authtoken"] as? String
    // step 1: check authentication key
    val depotResult =
        LoginManager.validateAuthToken(config.url, config.depot, token)
    // A nonzero code from token validation is returned unchanged; 0 means the token passed.
    if (depotResult != 0) {
        return depotResult
    } else {
        // check authcode
        val authcode = identity["X-ObjLune-AuthCode"] as? String
        // A valid token still needs a matching authcode: 0 if it matches, otherwise 21.
        return if (Apollo.util.isValidAuthCode(config.user, token, authcode)) {
            // pass authcode check, so back to pass authorization
            0
        } else {
            // token is valid, but authcode is invalid, meaning not really authorized
            21
        }
    }
}
