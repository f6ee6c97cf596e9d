package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionResult
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import java.nio.file.Files

/** A DashboardSession on a temporary project's built-in Run health dashboard, for the dashboard tests; it expects no action. */
class RunHealthSession(prefix: String) : AutoCloseable {
    val projectRoot: File = Files.createTempDirectory(prefix).toFile()
    private val device = AppWindowManager(File(projectRoot, "automation.db"))
    val session = DashboardSession(
        projectId = "p1",
        dataDirectory = projectRoot,
        dashboardId = "run-health",
        projectDbStore = ProjectDbStore(),
        automationStore = AutomationStore(device),
        projectionReconciler = NoActionReconciler,
        lastGoodFile = projectRoot,
    )

    override fun close() {
        session.close()
        device.close()
        projectRoot.deleteRecursively()
    }
}

/** The action reconciler of a dashboard test session in which no action runs. */
object NoActionReconciler : ProjectionReconciler {
    override suspend fun reconcileProjection(action: DashboardPreparedAction, timeoutMillis: Long?): ActionConfirmation =
        error("no action expected")

    override suspend fun reconcilePlan(plan: ActionResult.Plan, timeoutMillis: Long?): DashboardPreparedAction =
        error("no action expected")
}
