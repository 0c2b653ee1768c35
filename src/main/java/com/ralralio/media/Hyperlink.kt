/*
 * Declares a parcelable link carrying an optional URI and one of four types.
 */
package com.ralralio.media

import android.net.Uri
import android.os.Parcelable

interface Hyperlink : Parcelable {
    enum class Type {
        GOTO_PAGE, EMBEDDED, POPUP, EXTERNAL
    }

    val uri: Uri?
    val type: Type
}
