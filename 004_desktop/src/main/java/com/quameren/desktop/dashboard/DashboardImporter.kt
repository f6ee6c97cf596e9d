/*
 * Imports a dashboard's files into a project and then prepares that candidate for activation,
 * reporting each outcome as a DashboardStatus. importDashboard restores the catalog entry, decodes
 * the declaration, rewrites workflow references through an alias map, writes the source, and
 * copies over only the settings that are declared and not secret. prepareCandidate runs under the
 * shared DashboardLock. It builds and records the candidate, then checks required settings and
 * views. On success it lists the permissions the manifest requests that the stored grants lack.
 * checkViews either renders every page of a static dashboard or loads the view of a data
 * dashboard.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.dashboard.sdk.ViewState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

class DashboardImporter(
    private val repository: ProjectDbStore,
    private val project: SettingsRepository?,
    private val analytics: AnalyticsTracker,
    private val builder: DashboardBuilder,
    private val previewRenderer: DashboardRenderer,
    private val retryPolicy: DashboardViewChecker,
    private val options: DashboardDataService,
) {
    /**
     * Builds the importer with a fresh default builder, renderer, view checker and data service,
     * so callers only supply the store, the optional settings repository and analytics.
     */
    constructor(
        dbStore: ProjectDbStore,
        userPreferencesStore: SettingsRepository?,
        analyticsTracker: AnalyticsTracker,
    ) : this(
        dbStore,
        userPreferencesStore,
        analyticsTracker,
        DashboardBuilder(),
        DashboardRenderer(),
        DashboardViewChecker(),
        DashboardDataService(),
    )

    fun importDashboard(
        databaseId: String,
        projectRoot: File,
        dashboardId: String,
        title: String,
        sourceText: String,
        declarationJson: String,
        settings: Map<String, String>,
        workflowAliases: Map<String, String>,
    ) {
        // A blank title is stored as "Dashboard".
        DashboardCatalogStore(projectRoot).restoreDashboard(dashboardId, title.ifBlank { "Dashboard" })
        val importedDeclaration = DashboardStore.jsonFormat().decodeFromString(
            DashboardAuthoringDeclaration.serializer(),
            declarationJson,
        )
        // Each workflow name is swapped for its alias when one is mapped and kept otherwise; with
        // aliases {"old" to "new"}, ["old", "x"] becomes ["new", "x"].
        val aliasedDeclaration = importedDeclaration.copy(
            runsWorkflows = importedDeclaration.runsWorkflows.map { alias ->
                workflowAliases[alias] ?: alias
            },
        )
        val importedFiles = DashboardStore(
            databaseId,
            projectRoot,
            project,
            dashboardId,
        )
        importedFiles.write(sourceText, aliasedDeclaration)
        // Setting keys that the declaration does not list, or lists as secret, are silently
        // dropped rather than written.
        val importableSettings = aliasedDeclaration.parameters
            .filter { !it.secret }
            .map { it.propertyName }
            .toSet()
        settings
            .filterKeys { it in importableSettings }
            .forEach { (propertyName, value) ->
                importedFiles.setSetting(propertyName, value)
            }
    }

    // Any failure while checking is treated as the store being present.
    private fun sourceStoreExists(projectRoot: File): Boolean =
        runCatching { repository.storeExists(projectRoot) }.getOrDefault(true)

    /**
     * Mutex-protected candidate preparation. It builds and records the candidate,
     * enforces required settings, checks the dashboard's pages or data view, and
     * promotes the candidate only when that check succeeds.
     */
    suspend fun prepareCandidate(
        databaseId: String,
        projectRoot: File,
        dashboardId: String,
    ): DashboardStatus = DashboardLock.lock.withLock {
        // initialize runs before the build because the builder, record and settings lookups all
        // read from this store.
        val store = DashboardStore(
            databaseId,
            projectRoot,
            project,
            dashboardId,
        ).also { it.initialize() }
        // viewProblem is null when the views pass, or the message from a failed view check; every
        // other outcome returns from the function early.
        val viewProblem = try {
            val build = builder.buildDashboard(
                store,
                projectRoot,
                repository,
                previewRenderer,
            )
            // The built jar is deleted whether recording succeeds or throws, so no temporary
            // artifact is left behind.
            try {
                store.record(build.jar, build.manifest, build.outputs)
            } finally {
                build.jar.delete()
            }
            // These returns leave prepareCandidate itself, since withLock takes an inline lambda,
            // and the lock is still released.
            val recorded = store.recordedManifest()
                ?: return DashboardStatus.BuildFailed(
                    dashboardId,
                    "The candidate was not recorded on this computer.",
                )
            // A required parameter counts as missing when its stored value is null or blank; it is
            // reported by display name, or by property name when the display name is blank.
            val missing = recorded.parameters
                .filter { it.required && store.settingValue(it.propertyName, recorded).isNullOrBlank() }
            if (missing.isNotEmpty()) {
                return DashboardStatus.SettingsRequired(
                    dashboardId,
                    missing.map { it.displayName.ifBlank { it.propertyName } },
                )
            }
            // A failing view check becomes a problem message rather than a build failure.
            try {
                checkViews(store, recorded, projectRoot, dashboardId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                error.message ?: "The dashboard view could not be checked."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val message = error.message ?: "Dashboard build failed."
            // Recording the failure is wrapped so that an error while recording cannot replace the
            // original message.
            runCatching {
                val code = (error as? DashboardCssException)?.ruleName.orEmpty()
                store.recordFailure(message, code)
            }
            // CSS errors always give BuildFailed; other errors give NeedsData only when the source
            // store is confirmed absent, because an error during that check counts as present.
            return if (error !is DashboardCssException && !sourceStoreExists(projectRoot)) {
                DashboardStatus.NeedsData(dashboardId, message)
            } else {
                DashboardStatus.BuildFailed(dashboardId, message)
            }
        }
        if (viewProblem != null) {
            return if (!sourceStoreExists(projectRoot)) {
                DashboardStatus.NeedsData(dashboardId, viewProblem)
            } else {
                DashboardStatus.ViewCheckFailed(dashboardId, viewProblem)
            }
        }
        // Permissions are compared against the finished manifest, not the recorded one used for
        // the checks.
        val active = store.finishedManifest()
        StaticPreviewGenerator(projectRoot, dashboardId).deletePreview()
        analytics.track(
            AnalyticsEvent.DASHBOARD_CREATED,
            mapOf("origin" to "project_import", "dashboard_id" to dashboardId),
        )
        val grants = store.grantsFor(active)
        // With datastoreWrite requested but not granted, and runsWorkflows ["a", "b"] against
        // granted ["a"], the result is ["datastoreWrite", "runsWorkflow:b"].
        val missingPermissionSelections = buildList {
            if (active.datastoreWrite && !grants.datastoreWrite) add("datastoreWrite")
            active.runsWorkflows
                .filterNot { it in grants.runsWorkflows }
                .forEach { add("runsWorkflow:$it") }
            active.networkHosts
                .filterNot { it in grants.networkHosts }
                .forEach { add("networkHost:$it") }
        }
        DashboardStatus.Activated(
            dashboardId,
            missingPermissionSelections,
        )
    }

    private suspend fun checkViews(
        store: DashboardStore,
        manifest: DashboardTrustedManifest,
        projectRoot: File,
        dashboardId: String,
    ): String? {
        // Each page loads the dashboard afresh, and use closes it before the next page is
        // rendered.
        if (!manifest.isDataDashboard) {
            // Static dashboards: render each page and require every render to be accepted.
            for (pageId in manifest.pages) {
                DashboardLoader.load(manifest, store.artifactFile(manifest), store).use { dashboard ->
                    val view = dashboard.createView()
                    val initialState = ViewState(pageId)
                    val preview = previewRenderer.renderToFile(
                        projectRoot,
                        dashboardId,
                        view,
                        initialState,
                        repository,
                        store.availabilityOf(manifest),
                        ::makePreviewKey,
                    )
                    // Only the first validation issue's message is surfaced; any rejection stops
                    // the remaining pages.
                    if (!preview.validation.hasNoRejections()) {
                        throw IllegalArgumentException(
                            preview.validation.issues.firstOrNull()?.message ?: "Candidate render was rejected.",
                        )
                    }
                }
            }
            return null
        }
        return DashboardLoader.load(manifest, store.artifactFile(manifest), store).use { dashboard ->
            val view = dashboard.createView()
            // If the catalog lookup throws or finds no title, the fixed fallback title is used.
            val title = runCatching { DashboardCatalogStore(projectRoot).findDashboard(dashboardId)?.title }
                .getOrNull() ?: "Ipek dashboard"
            val items = loadView(
                retryPolicy,
                options,
                projectRoot,
                dashboardId,
                manifest,
                view,
                title,
                repository,
                store.availabilityOf(manifest),
            )
            // The result is null when every loaded item is OK; otherwise it is a problem
            // description that the caller turns into ViewCheckFailed or NeedsData.
            if (items.allOk()) {
                null
            } else {
                items.describeProblems("The dashboard's view failed on")
            }
        }
    }

    /**
     * The generation is ignored and only the first 24 characters of the store key are kept, so
     * every render of one dashboard gets the same preview key.
     */
    private fun makePreviewKey(dashboardId: String, generation: Long): String =
        "preview-${DashboardStore.keyOf(dashboardId).take(24)}"
}
