/*
 * Immutable bundle of scan options; every parameter has a default, and both URIs default to
 * Uri.EMPTY.
 */
package app.scan

import android.net.Uri

class ScanSettings(
    val inputUri: Uri = Uri.EMPTY,
    val width: Int = 0,
    val height: Int = 0,
    val outputUri: Uri = Uri.EMPTY,
    val mimeType: String? = null,
    val quality: Int = 100,
    val rotation: Int = 0
) {

}
