/*
 * A RemoteException that also carries an integer error code.
 */
package com.ralralio.cotg.remote

import android.os.RemoteException

class ApolloCallFault(
    message: String,
    val errorCode: Int,
) : RemoteException(message)
