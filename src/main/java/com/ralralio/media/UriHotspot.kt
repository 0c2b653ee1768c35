/*
 * An external hyperlink defined only by a URI. Width and height come from the URI's "w" and "h"
 * query parameters, and each is 0 when missing or not an integer. It has no rectangle. It parcels
 * as the URI string, and CREATOR rebuilds it by parsing that string.
 */
package com.ralralio.media

import android.graphics.RectF
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class UriHotspot(override val uri: Uri) : MediaHotspot {

    override val type: Hyperlink.Type get() = Hyperlink.Type.EXTERNAL

    override val width: Int
        get() = uri.getQueryParameter("w")?.toIntOrNull() ?: 0
    override val height: Int
        get() = uri.getQueryParameter("h")?.toIntOrNull() ?: 0

    override val rect: RectF? get() = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri.toString())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UriHotspot> {
            override fun createFromParcel(p: Parcel): UriHotspot = UriHotspot(Uri.parse(p.readString()))
            override fun newArray(size: Int): Array<UriHotspot?> = arrayOfNulls(size)
        }
    }
}
