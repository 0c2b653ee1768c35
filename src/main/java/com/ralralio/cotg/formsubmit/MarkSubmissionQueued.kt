/*
 * Sets the owner's bundle install state to status 2, not outdated, downgrade allowed, with no
 * status comment.
 */
package com.ralralio.cotg.formsubmit

import com.ralralio.cotg.repository.ContentHelper

internal suspend fun markSubmissionQueued(bundleId: String, documentOwner: String) {
    ContentHelper.setInstallState(
        bundleId = bundleId,
        owner = documentOwner,
        status = 2,
        outdated = false,
        statusComment = null,
        canDowngrade = true
    )
}
