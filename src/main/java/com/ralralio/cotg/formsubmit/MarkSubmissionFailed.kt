/*
 * Sets the owner's bundle install state to status 4, not outdated, downgrade allowed, with no
 * status comment.
 */
package com.ralralio.cotg.formsubmit

import com.ralralio.cotg.repository.ContentHelper

internal suspend fun markSubmissionFailed(bundleId: String, documentOwner: String) {
    ContentHelper.setInstallState(
        bundleId = bundleId,
        owner = documentOwner,
        status = 4,
        outdated = false,
        statusComment = null,
        canDowngrade = true
    )
}
