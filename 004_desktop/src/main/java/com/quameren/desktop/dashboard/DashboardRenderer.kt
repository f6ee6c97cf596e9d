/*
 * Turns a dashboard view into a complete HTML5 page plus render metadata, validation results and
 * the queries the view ran. Three entry points feed one shared pipeline, renderSnapshot, each
 * supplying its own rows function and token issuer: renderToFile reads from a project store,
 * render takes the caller's functions, and renderAt renders a published snapshot. The pipeline
 * checks the authored CSS, renders the view into the body, enforces a size limit, and sanitizes
 * the page when publishing. It then checks the markup, may add a warning banner, and enables
 * scripts only for live, fully accepted pages.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.Rows
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.DatastoreRevisions
import com.quameren.desktop.datastore.ErrorCode
import com.quameren.desktop.datastore.ProjectDatastoreSnapshot
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.html.body
import kotlinx.html.head
import kotlinx.html.html
import kotlinx.html.link
import kotlinx.html.meta
import kotlinx.html.stream.createHTML
import kotlinx.html.title
import org.jsoup.Jsoup

/** Headlessly renders dashboard DSL to UTF-8 HTML5 and record metadata. */
class DashboardRenderer(
    private val clock: () -> Instant = Instant::now,
    private val locale: Locale = Locale.getDefault(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val millisSupplier: () -> Long = System::currentTimeMillis
) {

    /** Renders against the store snapshot that supplies rows and revisions. */
    suspend fun renderToFile(
        file: File,
        projectId: String,
        view: DashboardView,
        state: ViewState,
        store: ProjectDbStore,
        availability: DashboardAvailability,
        token: (String, Long) -> String,
        stylesheetHref: String = "../asset/dashboard.css",
        authoredHref: String = "../asset/dashboard-authored.css"
    ): DashboardRenderOutput {
        // The store's revisions come from datastore.db directly under the given path, and the same
        // path is later handed to withSnapshot, so the path is treated as the project's directory.
        val revisions = store.readStoreRevisions(File(file, "datastore.db"))
        if (!revisions.initialized) {
            // Without a Project DB the page still renders; every row query
            // fails with STORE_NOT_INITIALIZED.
            return renderSnapshot(
                view = view,
                state = state,
                rows = { _, _ ->
                    throw DatastoreException(
                        ErrorCode.STORE_NOT_INITIALIZED,
                        "This project has no Project DB yet.",
                        listOf("A worker creates it the first time it runs a migration or writes a value.")
                    )
                },
                revisions = null,
                availability = availability,
                token = token,
                stylesheetHref = stylesheetHref,
                authoredHref = authoredHref
            )
        }
        // This source is passed into the snapshot so it is opened on behalf of this project's
        // dashboard.
        val source = RunSource2.DashboardSource(projectId)
        // The whole render runs inside one snapshot opened for this call; like the data bundle, a
        // page may read Ipek's operational projection (runs, automations), which Run health shows.
        return store.withSnapshot(file, source, QueryLimits.standard(), includeOperational = true) { opened ->
            renderFromSource(view, state, opened, availability, token, stylesheetHref, authoredHref)
        }
    }

    /** Renders without opening a database. */
    fun render(
        view: DashboardView,
        state: ViewState = ViewState(),
        availability: DashboardAvailability =
            DashboardAvailability.Available(emptyList()),
        token: (String, Long) -> String = { actionId, _ -> "headless-$actionId" },
        stylesheetHref: String = "../asset/dashboard.css",
        authoredHref: String = "../asset/dashboard-authored.css",
        rows: (String, List<Any?>) -> Rows = { _, _ -> Rows.EMPTY },
        revisions: DatastoreRevisions? = null
    ): DashboardRenderOutput = renderSnapshot(
        view,
        state,
        rows,
        revisions,
        availability,
        token,
        stylesheetHref,
        authoredHref
    )

    /** Renders a published snapshot at the given instant; action tokens cannot be issued there. */
    internal fun renderAt(
        view: DashboardView,
        state: ViewState,
        rows: (String, List<Any?>) -> Rows,
        revisions: DatastoreRevisions?,
        availability: DashboardAvailability,
        pageConfig: PageUrlConfig,
        stylesheetHref: String,
        authoredHref: String,
        instant: Instant
    ): DashboardRenderOutput = renderSnapshot(
        view = view,
        state = state,
        rows = rows,
        revisions = revisions,
        availability = availability,
        token = { actionId, _ ->
            error(
                "Dashboard action '$actionId' cannot issue a token in a " +
                    "published snapshot; actions render disabled there."
            )
        },
        stylesheetHref = stylesheetHref,
        authoredHref = authoredHref,
        pageConfig = pageConfig,
        instant = instant
    )

    /**
     * Each query the view issues goes through the open snapshot and is converted by toRows, so
     * this function must only run inside the withSnapshot block that owns that snapshot.
     */
    private fun renderFromSource(
        view: DashboardView,
        state: ViewState,
        source: ProjectDatastoreSnapshot,
        availability: DashboardAvailability,
        token: (String, Long) -> String,
        stylesheetHref: String,
        authoredHref: String
    ): DashboardRenderOutput = renderSnapshot(
        view = view,
        state = state,
        rows = { name, params -> toRows(source.query(name, params)) },
        revisions = source.revisions,
        availability = availability,
        token = token,
        stylesheetHref = stylesheetHref,
        authoredHref = authoredHref
    )

    /**
     * When no instant is given, the clock is read once per call, and the render context, the
     * metadata timestamp and the output all share that one value.
     */
    private fun renderSnapshot(
        view: DashboardView,
        state: ViewState,
        rows: (String, List<Any?>) -> Rows,
        revisions: DatastoreRevisions?,
        availability: DashboardAvailability,
        token: (String, Long) -> String,
        stylesheetHref: String,
        authoredHref: String,
        pageConfig: PageUrlConfig? = null,
        instant: Instant = clock()
    ): DashboardRenderOutput {
        // A stylesheet or script made only of whitespace trims to empty and becomes null, so it
        // counts as absent: no authored link is added, and class checking stays on.
        val stylesheet = view.stylesheet().trim().takeIf { it.isNotEmpty() }
        val javascript = view.javascript().trim().takeIf { it.isNotEmpty() }
        javascript?.let { InteractiveHtmlRenderer.validateScript(it, availability) }
        val cssValidation = stylesheet?.let { DashboardCssValidator.validate(it, availability) }
        // A rejected stylesheet stops the render with IllegalArgumentException before the view
        // runs, so no query is issued; if the validator gives no message, the fixed text is used.
        require(cssValidation == null || cssValidation.accepted) {
            cssValidation?.message ?: "The dashboard stylesheet was rejected."
        }
        // Collected by the render context while the view renders.
        val querySources = CopyOnWriteArrayList<DashboardQueryMetric>()

        // The context gets the same querySources list this method later copies into the output, so
        // any query metrics it records appear in DashboardRenderOutput.queries.
        val viewRenderer = ViewRenderContext(
            revisions = revisions,
            now = instant,
            pageConfig = pageConfig,
            javascript = javascript,
            token = token,
            querySources = querySources,
            renderer = this,
            rows = rows,
            locale = locale,
            zone = zone
        )

        // This is assigned inside the body builder, which createHTML runs before it returns, so it
        // is set before the output is built; if the view throws, the whole call fails first.
        lateinit var metadata: RenderMetadata
        val result = createHTML(prettyPrint = true).html {
            head {
                meta { attributes["charset"] = "utf-8" }
                meta(name = "viewport", content = "width=device-width, initial-scale=1")
                link(href = stylesheetHref, rel = "stylesheet")
                // The authored sheet is linked only when the view supplies a stylesheet.
                if (stylesheet != null) {
                    link(href = authoredHref, rel = "stylesheet")
                }
                title { +"Lumen dashboard" }
            }
            body {
                // Whatever renderedAt the view returns is replaced, so the metadata matches the
                // instant the context saw as now.
                metadata = with(view) { render(viewRenderer, state) }.copy(renderedAt = instant)
            }
        }

        // The doctype is prepended here because the builder output starts at the html element.
        val html = "<!doctype html>\n$result"
        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes of UTF-8, counted before sanitizing;
        // non-ASCII text uses more than one byte per character, so it reaches the limit sooner.
        require(html.toByteArray(Charsets.UTF_8).size <= 4 * 1024 * 1024) {
            "Dashboard HTML exceeds the 4 MiB render limit."
        }
        // Only published snapshots, marked by a non-null pageConfig, pass through the sanitizer;
        // live renders keep the generated HTML as is.
        val published = if (pageConfig != null) HtmlInertSanitizer.sanitize(html) else html
        val markupPolicy = if (pageConfig != null) {
            DashboardPublicationMarkupPolicy(pageConfig.pageNames)
        } else {
            null
        }
        // Unknown class names are checked only when the view has no stylesheet of its own.
        val baseline = DashboardMarkupChecker.checkMarkup(
            html = published,
            availability = availability,
            checkClasses = stylesheet == null,
            policy = markupPolicy
        )
        // The banner is added only to pages with no rejections; a page that already failed is left
        // unchanged.
        val sanitized = if (baseline.hasNoRejections() && baseline.getUnknownClassNames().isNotEmpty()) {
            injectUnstyledWarning(published, baseline.getUnknownClassNames())
        } else {
            published
        }
        // The comparison is by identity: the same instance means no banner was added and the first
        // result still applies. Otherwise the page is checked again, because the injected aside
        // with its banner and warn classes is new markup.
        val checks = if (sanitized === published) {
            baseline
        } else {
            DashboardMarkupChecker.checkMarkup(
                html = sanitized,
                availability = availability,
                checkClasses = stylesheet == null,
                policy = markupPolicy
            )
        }
        val output = DashboardRenderOutput(
            html = sanitized,
            metadata = metadata,
            validation = checks,
            queries = querySources.toList(),
            revisions = revisions,
            authoredCss = stylesheet,
            authoredJavascript = javascript
        )
        // Published snapshots never receive a live nonce.
        if (javascript != null && checks.hasNoRejections() && pageConfig == null) {
            // Interactive rendering runs only when a script exists, the final checks rejected
            // nothing, and the page is not a published snapshot; each call gets a freshly
            // generated nonce.
            InteractiveHtmlRenderer.renderInteractive(
                output = output,
                nonce = InteractiveHtmlRenderer.generateNonce()
            )
        }
        return output
    }

    /**
     * The page is parsed and written out again by Jsoup, so its formatting may differ from the
     * builder's output. text() escapes the class names, and joinToString separates them with a
     * comma and a space, for example "Unstyled dashboard classes: kpi, grid" in the set's
     * iteration order.
     */
    private fun injectUnstyledWarning(html: String, classes: Set<String>): String {
        val document = Jsoup.parse(html)
        document.body().prependElement("aside")
            .addClass("banner")
            .addClass("warn")
            .text("Unstyled dashboard classes: ${classes.joinToString()}")
        document.outputSettings().prettyPrint(true)
        return document.outerHtml()
    }

    companion object
}
