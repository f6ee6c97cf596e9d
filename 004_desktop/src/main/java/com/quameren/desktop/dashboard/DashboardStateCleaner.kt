package com.quameren.desktop.dashboard

import com.quameren.desktop.core.AppPaths
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

/**
 * Removes the stored last good dashboard data and the publication candidates.
 * Failures are logged and do not stop the other removal.
 */
internal fun resetDashboardData(
    projectId: String,
    databaseId: String,
    directory: File = AppPaths.dataDirectory(),
) {
    // Each removal runs in its own runCatching, so a failure to clear the last good data still
    // lets the candidates be cleared.
    runCatching {
        DashboardLastGoodData(
            dashboardId = databaseId,
            profile = projectId,
            baseDir = directory,
        ).clear()
    }.onFailure { cause ->
        logger.warn(cause) { "Last good dashboard data could not be removed" }
    }
    // Its failure is logged only and never thrown to the caller.
    runCatching {
        PublicationCandidateStore(
            projectId = projectId,
            databaseId = databaseId,
            baseDir = directory,
        ).clearAll()
    }.onFailure { cause ->
        logger.warn(cause) { "Dashboard publication candidates could not be removed" }
    }
}
