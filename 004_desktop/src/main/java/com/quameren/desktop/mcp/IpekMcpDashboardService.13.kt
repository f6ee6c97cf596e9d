package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.DashboardCatalog
import com.quameren.desktop.dashboard.DashboardDataService
import com.quameren.desktop.dashboard.DashboardItems
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.DashboardReportJsonBuilder
import com.quameren.desktop.dashboard.DashboardStateCleaner
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.dashboard.DashboardViewChecker
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.datastore.ProjectDbStore

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import java.io.File

internal class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val dataService: DashboardDataService = DashboardDataService(),
    private val datastore: ProjectDbStore,
    private val viewRunner: DashboardViewChecker,
    private val publicationAppDataDir: File? = null,
) {
    private fun deleteDashboard(arguments: JsonObject): ControlToolResult {
        val project = SessionHolder.currentProject(projectRepository) ?: return noProject()
        val store = currentStore(arguments) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        // A missing or false flag fails; only an explicit true proceeds.
        require(bool(arguments, "confirmDelete") == true) {
            "delete_dashboard requires confirmDelete=true."
        }
        val expectedRevision = checkNotNull(text(arguments, "expectedCurrentRevision")) {
            "expectedCurrentRevision is required."
        }
        // The revision must match the one the caller last read, so a source changed in between is
        // never deleted unseen.
        require(store.source().revision() == expectedRevision) {
            "Dashboard source changed. Read it again and retry with the current sourceRevision."
        }
        val catalog = DashboardCatalog(projectRoot)
        // Keeps the entry's id and title so it can be restored if the directory cannot be removed.
        val removed = catalog.requireDashboard(store.dashboardId())
        require(catalog.removeDashboard(store.dashboardId())) {
            "The dashboard catalog entry no longer exists."
        }
        // Exceptions are captured here so the catalog entry can still be restored; the restore's
        // own failure is swallowed so the original failure is what gets reported.
        val deleted = runCatching { store.deleteDirectory() }
        if (deleted.getOrNull() != true) {
            // Put the catalog entry back before reporting the failed directory removal.
            runCatching { catalog.restoreDashboard(removed.id, removed.title) }
            // Rethrows the exception if deletion threw; a plain false result falls through to the
            // error below.
            deleted.getOrThrow()
            error("Ipek could not delete the project dashboard directory.")
        }
        publicationAppDataDir?.let { appDataDir ->
            DashboardStateCleaner.resetDashboardData(project.id, store.dashboardId(), appDataDir)
        } ?: DashboardStateCleaner.resetDashboardData(project.id, store.dashboardId())
        return ok("Deleted the dashboard and removed its tab.", buildJsonObject {
            put("dashboardId", store.dashboardId())
            put("deleted", true)
            // Reported as false for the "project-dashboard" id.
            put("removedFromCatalog", store.dashboardId() != "project-dashboard")
        })
    }

    private suspend fun checkCandidateView(
        store: DashboardStore,
        projectRoot: File,
        trustedManifest: DashboardTrustedManifest,
    ): DashboardItems {
        // The runtime is closed once the view has been loaded.
        return DashboardLoader.load(
            trustedManifest,
            store.slotId(),
            store,
        ).use { runtime ->
            val view = runtime.createView()
            val dashboardTitle = dashboardTitle(projectRoot, store.dashboardId())
            val availability = store.availability(trustedManifest)
            DashboardReportJsonBuilder.loadView(
                viewRunner,
                dataService,
                projectRoot,
                store.dashboardId(),
                trustedManifest,
                view,
                dashboardTitle,
                datastore,
                availability,
            )
        }
    }

    private fun dashboardTitle(projectRoot: File, dashboardId: String): String =
        runCatching { DashboardCatalog(projectRoot).findDashboard(dashboardId)?.title }.getOrNull() ?: "Ipek dashboard"
}
