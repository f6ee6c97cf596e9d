package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.dashboard.DashboardBuilder
import com.quameren.desktop.dashboard.DashboardDataService
import com.quameren.desktop.dashboard.DashboardLock
import com.quameren.desktop.dashboard.DashboardRenderer
import com.quameren.desktop.dashboard.DashboardViewChecker
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.dashboard.HostedDashboardFactory
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.sync.Mutex

/**
 * @param publicationAppDataDir optional directory for publication data.
 * @param hostedPublisher client used for hosted dashboard publication.
 */
public class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val settingsRepository: SettingsRepository,
    internal val datastore: ProjectDbStore,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    private val buildPipeline: DashboardBuilder = DashboardBuilder(),
    private val renderer: DashboardRenderer = DashboardRenderer(),
    internal val automations: AutomationStore? = null,
    private val publicationAppDataDir: File? = null,
    private val hostedPublisher: HostedDashboardClient = HostedDashboardFactory.connect(),
    private val viewRunner: DashboardViewChecker = DashboardViewChecker(),
    private val dataService: DashboardDataService = DashboardDataService(),
) {
    // Build lock obtained from DashboardLock; publishing uses its own lock.
    private val buildMutex: Mutex = DashboardLock.buildMutex()
    /**
     * Created per instance, unlike buildMutex, so publishes on two separate service instances
     * never wait on each other; publishing and building also never wait on each other.
     */
    private val publishMutex: Mutex = Mutex()

    private companion object {
        const val LIST_DASHBOARDS = "list_dashboards"
        const val CREATE_DASHBOARD = "create_dashboard"
        const val RENAME_DASHBOARD = "rename_dashboard"
        const val GET_SOURCE = "get_dashboard_source"
        const val CREATE_SOURCE = "create_dashboard_source"
        const val WRITE_SOURCE = "write_dashboard_source"
        const val PATCH_SOURCE = "patch_dashboard_source"
        const val GET_DECLARATION = "get_dashboard_declaration"
        const val SET_DECLARATION = "set_dashboard_declaration"
        const val SET_DEPENDENCIES = "set_dashboard_dependencies"
        const val BUILD_CANDIDATE = "build_dashboard_candidate"
        const val PREVIEW_RENDER = "preview_dashboard_render"
        const val PREVIEW_DATA = "preview_dashboard_data"
        // Each DEFAULT/MAX pair must keep default <= max. Here rows are 5 by default and 50 at
        // most, and preview characters are 40000 by default and 400000 at most, so each cap is ten
        // times its default.
        const val DEFAULT_PREVIEW_DATA_ROWS = 5
        const val MAX_PREVIEW_DATA_ROWS = 50
        const val DEFAULT_PREVIEW_DATA_CHARS = 40000
        const val MAX_PREVIEW_DATA_CHARS = 400000
        const val ACTIVATE_CANDIDATE = "activate_dashboard_candidate"
        const val GET_BUILD_STATUS = "get_dashboard_build_status"
        const val GET_STYLE_GUIDE = "get_dashboard_style_guide"
        const val INSPECT_PUBLICATION = "inspect_dashboard_publication"
        const val PREPARE_PUBLICATION = "prepare_dashboard_publication"
        const val LIST_HOSTED_DESTINATIONS = "list_hosted_dashboard_destinations"
        const val PUBLISH_TO_IPEK = "publish_dashboard_to_ipek"
        const val LIST_HOSTED_RELEASES = "list_hosted_dashboard_releases"
        const val ROLLBACK_HOSTED = "rollback_hosted_dashboard"
        const val UNPUBLISH_HOSTED = "unpublish_hosted_dashboard"
        const val DELETE_DASHBOARD = "delete_dashboard"
        // The source default is 40000 and the cap is 120000, three times the default. Keep default
        // <= max.
        const val DEFAULT_SOURCE_RETURN_CHARS = 40000
        const val MAX_SOURCE_RETURN_CHARS = 120000
        // A fixed cap with no default counterpart, like MAX_PREVIEW_CSS_CHARS.
        const val MAX_PREVIEW_HTML_CHARS = 160000
        // These two values name which build a preview reads, the candidate or the active one.
        const val PREVIEW_SOURCE_CANDIDATE = "candidate"
        const val PREVIEW_SOURCE_ACTIVE = "active"
        const val GRANTED_BY = "The user, in this dashboard's Settings page on this computer."
        const val MAX_PREVIEW_CSS_CHARS = 40000
        // The build log default is 12000 and the cap is 40000. Keep default <= max.
        const val DEFAULT_BUILD_LOG_RETURN_CHARS = 12000
        const val MAX_BUILD_LOG_RETURN_CHARS = 40000
    }
}
