package com.quameren.desktop.dashboard

import kotlinx.serialization.json.Json
import java.io.File

/**
 * The project-local record of dashboard actions: one [DashboardActionLogEntry] per line in
 * `action-log.jsonl` in the dashboard's folder.
 */
class ActionAuditLog(
    private val projectRoot: File,
    private val dashboardId: String,
) {
    private val json = Json { encodeDefaults = true }

    val file: File get() = File(projectRoot.dashboardDir(dashboardId), "action-log.jsonl")

    @Synchronized
    fun append(entry: DashboardActionLogEntry) {
        file.parentFile.mkdirs()
        file.appendText(json.encodeToString(DashboardActionLogEntry.serializer(), entry) + "\n", Charsets.UTF_8)
    }
}
