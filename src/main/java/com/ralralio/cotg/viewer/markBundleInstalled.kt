/*
 * Records the bundle as installed through ContentHelper, passing this viewer's owner.
 */
package com.ralralio.cotg.viewer

import com.ralralio.cotg.repository.ContentHelper

fun BookViewer.markBundleInstalled(bundleId: String) {
    ContentHelper.markInstalled(bundleId, owner)
}
