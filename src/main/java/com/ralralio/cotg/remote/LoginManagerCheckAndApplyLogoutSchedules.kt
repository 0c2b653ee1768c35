/*
 * Fetches logout schedules, rolling lastScheduleApplyTime back to oldTime and returning null on
 * any failure.
 */
package com.ralralio.cotg.remote

internal suspend fun Apollo.getLogoutSchedules(oldTime: Long) = try {
    getLogoutSchedule()
} catch (e: Throwable) {
    // roll back
    LoginManager.lastScheduleApplyTime = oldTime
    null
}
