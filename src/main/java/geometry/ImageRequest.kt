/*
 * Holds the parameters of one image request as immutable values.
 */
package geometry

import android.net.Uri

class ImageRequest(
        val source: Uri?,
        val width: Int,
        val height: Int,
        val x: Int,
        val y: Int,
        val cached: Boolean,
        val thumbUri: Uri?,
        val mimeType: String?
)
