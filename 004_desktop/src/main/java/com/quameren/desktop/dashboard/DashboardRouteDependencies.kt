package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics

/** Application hooks used by the dashboard routes. */
data class DashboardRouteDependencies(
    val pages: List<String>,
    /** Computes the page ids at request time; defaults to the fixed [pages]. */
    val currentPages: () -> List<String> = { pages },
    val render: suspend (ViewState) -> DashboardRenderOutput,
    val loadCached: suspend (ViewState) -> DashboardRenderOutput? = { null },
    /** Observes a rendered output together with its freshness source. */
    val onPresented: (DashboardRenderOutput, FreshnessSource) -> Unit = { _, _ -> },
    val renderStyleGuide: () -> DashboardRenderOutput = {
        DashboardRenderer().render(StyleGuideView(), stylesheetHref = "asset/dashboard.css")
    },
    val handleAction: suspend (DashboardActionRouteRequest) -> DashboardOutcome = {
        DashboardOutcome.Redirect(pages.first())
    },
    /** Confirmation page for an action id, or null. */
    val confirmation: (String) -> DashboardConfirmationPage? = { null },
    /** Maps a completed-action status to the application's message, or null. */
    val actionMessage: (String) -> DashboardActionMessage? = { null },
    /** Takes the application's pending notice, if any. */
    val takeNotice: (String) -> DashboardActionMessage? = { null },
    /** The application's own stylesheet, or null. */
    val authoredStylesheet: () -> String? = { null },
    /** Whether the desktop shell accepts dashboard actions; false by default. */
    val interactive: () -> Boolean = { false },
    /** The settings page; null when none is offered. */
    val settingsPage: (() -> String)? = null,
    /** Applies one settings action. */
    val applySettings: ((String) -> String)? = null,
    /** Resolves a companion file for a page, or null. */
    val publicationFile: (String, String) -> DashboardAsset? = { _, _ -> null },
    /** Renders the application's publication shell, or null. */
    val publicationShell: (id: String, content: String, currentPage: String, currentQuery: Map<String, List<String>>) -> String? = { _, _, _, _ -> null },
    /** Interaction event tracker; a no-op by default. */
    val analytics: AnalyticsTracker = NoopAnalytics,
    /** Optional data source. */
    val data: DashboardDataSource? = null,
) {
    // Runs on every construction and copy(), so a bad page list throws IllegalArgumentException
    // before any route uses it; the default handleAction relies on pages being non-empty for
    // first().
    init {
        require(pages.isNotEmpty()) { "A dashboard needs at least one page" }
        // Duplicates are rejected, not dropped: ["a", "a"] has one distinct id and fails.
        require(pages.distinct().size == pages.size) { "Dashboard page ids must be unique" }
        require(pages.all { pageIdPattern.matches(it) }) {
            "Dashboard page ids may contain letters, digits, dashes and underscores"
        }
    }

    companion object {
        /**
         * Whole-string match of 1 to 80 ASCII letters, digits, '_' or '-', so "" and "a/b" fail.
         * URLEncoder leaves these characters unchanged, so ids appear in URLs as written.
         */
        private val pageIdPattern = Regex("[A-Za-z0-9_-]{1,80}")
    }
}
