/*
 * A hyperlink that also has an optional rectangle and integer dimensions.
 */
package com.ralralio.media

import android.graphics.RectF

interface MediaHotspot : Hyperlink {
    val rect: RectF?
    val width: Int
    val height: Int
}
