package com.ralralio.cotg.remote

import app.util.ConnectionConfig

/**
 * Any failure restores lastScheduleApplyTime to oldTime and returns null.
 */
private suspend fun checkAndApplyLogoutSchedules(userProfile: ConnectionConfig, oldTime: Long) = try {
    Apollo(userProfile).getLogoutSchedule()
} catch (e: Throwable) {
    // roll back
    LoginManager.lastScheduleApplyTime = oldTime
    e.message
    null
}
