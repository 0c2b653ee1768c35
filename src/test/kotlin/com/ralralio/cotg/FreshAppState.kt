package com.ralralio.cotg

import androidx.core.app.JobIntentService
import com.ralralio.cotg.library.QueuedWork
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.store.HtmlResourceCache

/**
 * The app's databases are singletons made once in the test JVM, so the rows one test class leaves are
 * there for the next, whatever order the classes run in: a test that counts on its own rows starts
 * with empty catalog, log and resource cache tables, no queued work and no FileProvider roots.
 * JobIntentService keeps each service's enqueuer, with the job scheduler of the test that first
 * queued work for it: it is dropped, so the work goes to this test's scheduler.
 */
fun freshAppState() {
    forgetFileProviderRoots()
    QueuedWork.queue.clear()
    (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ContentHelper.DatabaseHelper.writableDatabase.apply {
        delete("InstallState", null, null); delete("BookItemV6", null, null); delete("Category", null, null)
    }
    OperationLogs.LogDatabase.writableDatabase.delete("LogEntry", null, null)
    HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase.delete("ResourceCache", null, null)
}
