package com.ralralio.cotg.formsubmit

import com.ralralio.cotg.repository.ContentHelper

/**
 * Records install state 3 with errors cleared and isUpdating false.
 */
internal suspend fun markPendingState3(bundleId: String, documentOwner: String) {
    ContentHelper.setInstallState(
        bundleId = bundleId,
        documentOwnerPkg = documentOwner,
        installState = 3,
        isUpdating = false,
        errors = null,
        notify = true
    )
}
