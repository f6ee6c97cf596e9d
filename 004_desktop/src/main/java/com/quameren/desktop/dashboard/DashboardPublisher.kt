/*
 * Builds a publication candidate for one dashboard and writes it as a staged directory that is
 * moved into place only after final validation. publish() takes one of three paths: data
 * dashboards go to publishDataDashboard, while page dashboards go to renderPublication, either
 * over a project database snapshot or, when there is no initialized store, over the host's row
 * provider. Both builders collect relative paths and bytes in one map, enforce the 64 MiB bundle
 * limit and a byte-level scan for configured secrets, derive an audit hash and a content-derived
 * publication id, and hand the map to writeBundle. A nanosecond clock and timeoutMillis bound the
 * whole run, and checkTimeout is called between the expensive steps rather than interrupting them.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.datastore.DatastoreRevisions
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationRules
import com.quameren.dashboard.sdk.Rows
import com.quameren.dashboard.sdk.ViewState

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.jsoup.Jsoup

/**
 * Turns one active dashboard into a public candidate bundle.
 *
 * Static dashboards are rendered route by route into HTML pages plus their assets. Data dashboards
 * ship the data returned by data(), the view runtime and the authored view, and the view is checked
 * against that data before the bundle is written.
 */
class DashboardPublisher(
    private val renderer: DashboardRenderer = DashboardRenderer(),
    private val clock: () -> Instant = { Instant.now() },
    private val locale: Locale = Locale.getDefault(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val nanoClock: () -> Long = { System.nanoTime() },
    private val timeoutMillis: Long = 60_000L,
    /** Supplies the nonce mixed into the audit hash and the name of the candidate directory. */
    private val nonceSource: () -> String = { newNonce() },
    private val dataLoader: DashboardDataService = DashboardDataService(clock, locale, zone, nanoClock),
    private val routeResolver: DashboardViewChecker = DashboardViewChecker(),
) {

    /**
     * Capture and render [host] into a candidate bundle. Throws [DashboardRuntimeException] with a
     * plain reason whenever the dashboard or its data cannot be published.
     */
    suspend fun publish(host: DashboardHostConfig): DashboardPublicationCandidate {
        val manifest = host.manifest
        // Publication is opt-in per dashboard: without a publication block nothing is rendered,
        // and the user gets the rebuild instruction.
        val publication = manifest.publication
            ?: throw DashboardRuntimeException(
                "This dashboard does not declare static publication. Add a publication block to its " +
                    "declaration, rebuild, and activate it.",
            )
        // Data dashboards never reach the page renderer or the snapshot below; they load their
        // data through dataLoader instead.
        if (manifest.isDataDashboard) return publishDataDashboard(host, publication)
        val bridge = host.desktopBridge
        // Revisions are read from datastore.db in the project directory and are discarded unless
        // the store reports itself initialized, so an uninitialized database is handled the same
        // way as a missing bridge.
        val store = bridge?.readStoreRevisions(File(host.directory, "datastore.db"))?.takeIf { it.initialized }
        if (bridge == null || store == null) {
            // This is the path without a snapshot. Queries go through host.rowProvider unchanged,
            // with no 1000-row cap. When there is no provider, they go to a lambda that fails on
            // its first query, so dashboards that never query can still publish.
            return renderPublication(
                host = host,
                publication = publication,
                queryFn = host.rowProvider ?: { _, _ -> error("This project has no Project DB yet.") },
                store = host.errorReporter,
            )
        }
        // Pages read through a snapshot of the project database; page queries are capped at 1000 rows.
        return bridge.withSnapshot(
            host.directory,
            RunSource2.DashboardSource(host.name),
            QueryLimits.defaults(),
            publication.includeOperationalData,
        ) { snapshot ->
            renderPublication(
                host = host,
                publication = publication,
                queryFn = { sql, params -> limitRows(toRows(snapshot.query(sql, params)), 1000) },
                store = snapshot.revisions,
                projectQuery = { sql, params -> toRows(snapshot.query(sql, params)) },
            )
        }
    }

    // Renders every route of a page dashboard into HTML and builds the bundle map. Order matters:
    // assets are added first so pages can link to their hashed paths; then routes are discovered
    // and planned, datasets are prepared, and pages are rendered and checked. Freshness is
    // reconciled across pages before the limits, the secret scan, the manifest and writeBundle.
    // queryFn serves route discovery and page rendering, while projectQuery serves only dataset
    // preparation and defaults to queryFn.
    private fun renderPublication(
        host: DashboardHostConfig,
        publication: DashboardPublicationDeclaration,
        queryFn: (String, List<Any?>) -> Rows,
        store: DatastoreRevisions?,
        projectQuery: (String, List<Any?>) -> Rows = queryFn,
    ): DashboardPublicationCandidate {
        // startedAt is a nanoTime reading used only for elapsed-time checks. generatedAt is the
        // wall-clock instant stamped into the contexts, the manifest and the audit identity; both
        // clocks are read once and reused.
        val startedAt = nanoClock()
        val generatedAt = clock()
        val manifest = host.manifest
        // One view instance serves route discovery, dataset preparation and every page render of
        // this run.
        val viewInstance = host.viewFactory()

        // Secrets must be readable before anything is rendered, because every bundle file is
        // scanned for them at the end. Empty values are dropped, and Unavailable aborts the
        // publication.
        val configured = when (val availability = host.assetStore) {
            is DashboardAvailability.Available -> availability.values.filter { it.isNotEmpty() }
            DashboardAvailability.Unavailable ->
                throw DashboardRuntimeException(
                    "Configured dashboard secrets could not be read, so the bundle cannot be scanned. " +
                        "Publication refused.",
                )
        }

        val files = LinkedHashMap<String, ByteArray>()
        // Asset names are derived by hashedAssetName from the content bytes, so a change to the
        // CSS also changes its path.
        val dashboardCssBytes = PublicationAssets.publicationCss()
        val dashboardCssPath = "assets/" + PublicationAssets.hashedAssetName("dashboard", "css", dashboardCssBytes)
        files[dashboardCssPath] = dashboardCssBytes

        // A blank stylesheet counts as absent: no authored CSS file is written, and
        // authoredCssPath stays null.
        val sourceStylesheet = viewInstance.stylesheet().trim().takeIf { it.isNotEmpty() }
        val authoredCssPath = if (sourceStylesheet != null) {
            // The stylesheet is checked before any page renders. A rejection stops publication
            // with the validator's message, or with a generic one when the validator gives none.
            val cssCheck = DashboardCssValidator.validate(sourceStylesheet, host.assetStore)
            if (!cssCheck.accepted) {
                throw DashboardRuntimeException(cssCheck.message ?: "The dashboard stylesheet was rejected.")
            }
            val cssBytes = sourceStylesheet.toByteArray(Charsets.UTF_8)
            ("assets/" + PublicationAssets.hashedAssetName("authored", "css", cssBytes)).also { files[it] = cssBytes }
        } else {
            null
        }

        // Authored JavaScript switches the run into script mode. It is validated here, folded into
        // the runtime script and gives the pages their own CSP. Later it makes each page go
        // through rewritePublicationHtml and skip both the injected script tag and pretty
        // printing.
        val javascript = viewInstance.javascript().trim().takeIf { it.isNotEmpty() }
        if (javascript != null) {
            InteractiveHtmlRenderer.validateScript(javascript, host.assetStore)
        }

        val runtimeScript = javascript?.let { PublicationHtmlBuilder.publicationRuntimeScript(sourceStylesheet, it) }
            ?: PublicationAssets.publicationScript()
        // Without authored JavaScript, the fixed policy allows scripts, styles, fonts and images
        // only from the site itself, and it blocks connections, frames, objects and base-URI
        // changes.
        val scriptPolicy = javascript?.let { PublicationHtmlBuilder.publicationCspForScript(it) }
            ?: "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'"
        // The runtime script is fingerprinted like the CSS. Its path is stored in the summary and
        // passed to writeBundle for final validation.
        val scriptPath = "assets/" + PublicationAssets.hashedAssetName("publication", "js", runtimeScript)
        files[scriptPath] = runtimeScript

        for (resourceName in PublicationAssets.fontNames) {
            files["assets/fonts/$resourceName"] = PublicationAssets.loadFont(resourceName)
        }
        // robots.txt disallows every path for every crawler; each page also gets a
        // noindex,nofollow meta tag in injectHeadTags.
        files["robots.txt"] = "User-agent: *\nDisallow: /\n".toByteArray(Charsets.UTF_8)

        // assetBytes is measured before any page or dataset is added, so it counts only the CSS,
        // the runtime script, the fonts and robots.txt.
        val assetBytes = files.values.sumOf { it.size.toLong() }
        // Pages reference assets by these logical names through the linker. The authored entry
        // maps to null when there is no stylesheet, and the linker then treats that name as
        // unknown and throws.
        val assetHrefs: Map<String, String?> = mapOf(
            "dashboard.css" to dashboardCssPath,
            "dashboard-authored.css" to authoredCssPath,
        )
        // A mutable counter shared with the routes context; its final value becomes the query
        // count in the summary.
        val queryCount = Ref.IntRef()
        val routesContext = PublicationRoutesContext(
            generatedAt,
            queryCount,
            queryFn,
            locale,
            zone,
            store?.dataRevision,
        )

        // A DashboardRuntimeException from the view is rethrown as is, so its message reaches the
        // user unwrapped. Any other failure is wrapped, with its text capped at 400 characters by
        // describeError.
        val exportList = try {
            viewInstance.publicationRoutes(routesContext)
        } catch (t: Throwable) {
            if (t is DashboardRuntimeException) throw t
            throw DashboardRuntimeException("Route discovery failed: ${describeError(t)}", t)
        }
        val routePlan = try {
            // The plan combines the publication declaration, the manifest's pages and the routes
            // the view exported. It supplies the output paths, the entry route and buildUrl for
            // links between routes.
            PublicationBuilder.build(publication, manifest.pages, exportList)
        } catch (t: Throwable) {
            throw DashboardRuntimeException(describeError(t), t)
        }

        // Two scanners keep findings for datasets and for pages apart; their findings become
        // warnings, not errors, at the end of the run.
        val datasetWarnings = SensitiveDataScanner("the AI-readable datasets")
        // Datasets are prepared only when the publication declares some; otherwise the view's
        // publicationData is never called.
        val preparedData = if (publication.datasets.isEmpty()) {
            emptyList()
        } else {
            checkTimeout(startedAt)
            prepareDatasets(
                viewInstance,
                publication,
                routePlan,
                generatedAt,
                store,
                projectQuery,
                configured,
                datasetWarnings,
            )
        }

        // The audit identity joins the artifact hash, the data revision (empty without a store),
        // the generation time in milliseconds and a fresh nonce, using the unit separator
        // character. Because of the nonce, two runs over the same data in the same millisecond
        // still hash differently.
        val identity = listOf(
            manifest.artifactHash,
            store?.dataRevision?.toString() ?: "",
            generatedAt.toEpochMilli().toString(),
            nonceSource(),
        ).joinToString("\u001f")
        val auditHash = "sha256:" + DashboardStore.keyOf(identity)

        // The declared external hosts are shared by every page's linker and navigation validator.
        // The LinkedHashSet keeps warnings unique and in first-seen order.
        val allowedHosts = publication.externalLinkHosts.toSet()
        val warnings = LinkedHashSet<String>()
        val pageFreshness = LinkedHashMap<String, Pair<DataAsOf, FreshnessStatus>>()
        var htmlBytes = 0L
        var maxStates = 0
        val pageWarnings = SensitiveDataScanner("the rendered pages")
        // Each route goes through state construction, rendering with a route-specific linker,
        // validation, freshness capture, a stability check, HTML rewriting, head injection and the
        // per-page size limit. A timeout check runs before each route.
        for (target in routePlan.routes) {
            checkTimeout(startedAt)
            val state = try {
                // The route state's parameters become the view's filters; a failure while building
                // the state is reported against the route's output path.
                ViewState(target.state.page, filters = target.state.parameters)
            } catch (cause: Throwable) {
                throw DashboardRuntimeException("Route ${target.outputPath}: ${describeError(cause)}", cause)
            }
            // The linker resolves links relative to this route. Links to other dashboard states go
            // through routePlan.buildUrl and fail when the linked state was not planned; asset
            // names go through assetHrefs and become URLs relative to the page.
            val linker = PageUrlConfig(
                allowedHosts,
                { linked: DashboardRouteState ->
                    routePlan.buildUrl(target, linked)
                        ?: throw DashboardRuntimeException(
                            "Page '${target.state.page}' links to '${linked.page}' with a state that has no " +
                                "publication route. Add it to publicationRoutes() or declare the page as a static page.",
                        )
                },
                { assetName: String ->
                    val assetPath = assetHrefs[assetName]
                        ?: throw DashboardRuntimeException(
                            "Page '${target.state.page}' references unknown asset '$assetName'.",
                        )
                    PublicationRules.relativeUrl(target.outputPath, assetPath)
                },
            )
            val rendered = try {
                // The renderer gets the row-capped queryFn, the host's asset store and both
                // stylesheet hrefs, already made relative to this route; the authored href is
                // filled only when a stylesheet exists.
                renderer.renderAt(
                    viewInstance,
                    state,
                    queryFn,
                    store,
                    host.assetStore,
                    linker,
                    PublicationRules.relativeUrl(target.outputPath, dashboardCssPath),
                    authoredCssPath?.let { PublicationRules.relativeUrl(target.outputPath, it) } ?: "",
                    generatedAt,
                )
            } catch (cause: Throwable) {
                // Same wrapping rule as for route discovery, with the failing route's output path
                // in the message.
                if (cause is DashboardRuntimeException) throw cause
                throw DashboardRuntimeException(
                    "Route ${target.outputPath} failed to render: ${describeError(cause)}",
                    cause,
                )
            }
            // Any rejection from the renderer's validation fails the whole publication. Every
            // issue is listed as its rule and message, separated by semicolons.
            if (!rendered.validation.hasNoRejections()) {
                throw DashboardRuntimeException(
                    "Route ${target.outputPath} was rejected: " +
                        rendered.validation.issues.joinToString("; ") { "${it.rule} ${it.message}" },
                )
            }
            // maxStates ends as the largest number of queries any single page recorded, not a
            // total across pages.
            maxStates = maxOf(maxStates, rendered.queries.size)
            // Keyed by output path, so each route contributes exactly one data-as-of and freshness
            // pair.
            pageFreshness[target.outputPath] = rendered.metadata.dataAsOf to rendered.metadata.freshness
            // The authored JavaScript and CSS read once before the loop must match what every
            // render reports, because one runtime script, one CSP and one authored CSS file serve
            // all pages. A mismatch throws IllegalArgumentException from require.
            require(rendered.authoredJavascript == javascript && rendered.authoredCss == sourceStylesheet) {
                "Dashboard JavaScript and stylesheet must be stable across publication routes."
            }
            val scriptHref = PublicationRules.relativeUrl(target.outputPath, scriptPath)
            // In script mode, the renderer's output is rewritten with a navigation validator that
            // knows every planned output path and the allowed hosts, together with the shared
            // script href.
            val pageHtml = if (javascript != null) {
                PublicationHtmlBuilder.rewritePublicationHtml(
                    rendered,
                    PublishedNavigationValidator(target.outputPath, routePlan.routes.map { it.outputPath }.toSet(), allowedHosts),
                    scriptHref,
                )
            } else {
                rendered.html
            }
            // Head injection runs after the rewrite, so the robots, CSP and publication hash tags
            // end up on every page in either mode.
            val html = injectHeadTags(pageHtml, auditHash, scriptHref, scriptPolicy, javascript != null)
            pageWarnings.scanHtml(rendered.html)
            val pageBytes = html.toByteArray(Charsets.UTF_8)
            // The limit is 4 MiB of UTF-8 bytes per page, checked after injection so that the
            // added tags count toward it.
            if (pageBytes.size > 4_194_304L) {
                throw DashboardRuntimeException("Route ${target.outputPath} exceeds the per-page size limit.")
            }
            htmlBytes += pageBytes.size.toLong()
            // Pages share the files map with the assets; a route's output path is its key in the
            // bundle.
            files[target.outputPath] = pageBytes
        }

        // Every page has to report the same watermark, or the bundle would mix revisions.
        val dataAsOf = pageFreshness.values.map { it.first }.distinct().singleOrNull()
        // distinct().singleOrNull() is null both when pages disagree and when there are no pages
        // at all. Example: two pages reporting Known(t) give Known(t), while Known(t) and Unknown
        // give two distinct values and take the null branch.
        val dataAsOfInstant = when (dataAsOf) {
            is DataAsOf.Known -> dataAsOf.instant
            DataAsOf.Unknown -> throw DashboardRuntimeException(
                "The dashboard does not report when its data is from (dataAsOf is unknown). Return " +
                    "ctx.dataAsOf(<watermark>) from render(); publication is blocked until freshness is known.",
            )
            null -> throw DashboardRuntimeException(
                "Pages report different data-as-of times, so the bundle would mix revisions. Every page " +
                    "must derive dataAsOf from the same source.",
            )
        }
        // Freshness follows the same single-value rule. UNKNOWN blocks publication, while STALE
        // and CACHED only require confirmation.
        val freshness = pageFreshness.values.map { it.second }.distinct().singleOrNull()
            ?: throw DashboardRuntimeException("Pages report different freshness states.")
        if (freshness == FreshnessStatus.UNKNOWN) {
            throw DashboardRuntimeException(
                "The dashboard reports unknown freshness; publication is blocked until it is known.",
            )
        }
        // The flag is stored in the summary alongside the warning below.
        val needsConfirmation = freshness == FreshnessStatus.STALE || freshness == FreshnessStatus.CACHED
        if (needsConfirmation) {
            warnings += "The dashboard marks its data as ${freshness.name.lowercase(Locale.ROOT)}; " +
                "publishing requires confirmation."
        }
        // Scanner findings join the set after the freshness warning; duplicates collapse, and the
        // summary keeps only the first 50 entries.
        warnings += pageWarnings.buildFindings()
        warnings += datasetWarnings.buildFindings()

        // Datasets and data/index.json are added only after freshness is settled, because the
        // index records the shared data-as-of time and the freshness name.
        if (preparedData.isNotEmpty()) {
            for (dataset in preparedData) {
                files[dataset.datasetKey] = dataset.bytes
            }
            val indexBytes = PublicationPayloads.buildManifest(
                preparedData,
                dataAsOfInstant.toEpochMilli(),
                freshness.name,
                generatedAt.toEpochMilli(),
            )
            files["data/index.json"] = indexBytes
            // The 16 MiB limit covers the datasets and their index together. Page and asset bytes
            // are not counted here; they fall under the 64 MiB bundle limit below.
            if (indexBytes.size.toLong() + preparedData.sumOf { it.bytes.size.toLong() } > 16_777_216L) {
                throw DashboardRuntimeException(
                    "The datasets are larger than 16 MiB together. Aggregate them or drop long text columns.",
                )
            }
        }

        // The total counts every file: assets, pages, datasets and the index. Example: a 20 MiB
        // bundle passes with a slow-upload warning, while a 70 MiB bundle is refused.
        val totalBytes = files.values.sumOf { it.size.toLong() }
        if (totalBytes > 67_108_864L) {
            throw DashboardRuntimeException("The bundle is larger than the 64 MiB limit.")
        }
        if (totalBytes > 16_777_216L) {
            warnings += "The bundle is larger than 16 MiB; uploads may be slow."
        }
        // Each configured secret is searched for as raw UTF-8 bytes in every file, fonts included.
        // The first file containing one aborts the run, and the message names only that file's
        // path.
        for ((relativePath, bytes) in files) {
            if (configured.any { secret -> indexOfBytes(bytes, secret.toByteArray(Charsets.UTF_8)) >= 0 }) {
                throw DashboardRuntimeException(
                    "A configured dashboard secret appears in $relativePath. Publication refused.",
                )
            }
        }

        // Files are sorted by path, so the manifest's listing and the publication id do not depend
        // on the order in which files were added.
        val publicationFiles = files.entries.sortedBy { it.key }.map { entry ->
            DashboardPublicationFile(entry.key, entry.value.size.toLong(), DashboardStore.digestOf(entry.value))
        }
        // Format number 2 marks a pages-only bundle and 3 a bundle with datasets. The publication
        // id starts empty and is filled in below.
        val draftManifest = DashboardPublicationManifest(
            if (preparedData.isEmpty()) 2 else 3,
            "",
            auditHash,
            manifest.dashboardId,
            manifest.artifactHash,
            manifest.sourceHash,
            manifest.sdkVersion,
            store?.dataRevision,
            store?.schemaRevision,
            generatedAt.toEpochMilli(),
            dataAsOfInstant.toEpochMilli(),
            freshness.name,
            routePlan.entryRoute.outputPath,
            routePlan.routes.size,
            publicationFiles,
            publication.externalLinkHosts,
            javascript?.let { InteractiveHtmlRenderer.sha256Base64(it) },
        )
        // The id hashes the serialized draft, whose publicationId is still empty, followed by
        // every file's sha256. It therefore changes with any manifest field or file content and
        // cannot depend on itself.
        val publicationManifest = draftManifest.copy(
            publicationId = "sha256:" + DashboardStore.keyOf(
                DashboardStore.jsonFormat().encodeToString(DashboardPublicationManifest.serializer(), draftManifest) +
                    "\u001f" + publicationFiles.joinToString("\u001f") { it.sha256 },
            ),
        )
        // nonceSource is called a second time here, so with the default supplier the candidate
        // directory name differs from the nonce in the audit identity.
        val candidateName = nonceSource()
        val summary = DashboardPublicationSummary(
            candidateName,
            routePlan.routes.map { it.outputPath },
            warnings.take(50),
            totalBytes,
            htmlBytes,
            assetBytes,
            scriptPath,
            needsConfirmation,
            maxStates,
            queryCount.element,
            preparedData.map { dataset ->
                DashboardPublicationDatasetSummary(
                    dataset.dataset.id,
                    dataset.dataset.title,
                    dataset.revision,
                    dataset.bytes.size.toLong(),
                    dataset.dataset.columns.map { it.name },
                )
            },
        )
        // This is the last timeout check; writing the bundle itself is not timed.
        checkTimeout(startedAt)
        return writeBundle(
            host,
            files,
            publicationManifest,
            summary,
            configured,
            scriptPath,
            candidateName,
        )
    }

    // Calls the view's publicationData with its own context, then hands the result to
    // buildDatasets along with the declared datasets, the route plan, the secrets and the dataset
    // scanner's two text checks. On the snapshot path, projectQuery is the uncapped snapshot
    // query, unlike the 1000-row queryFn used for pages.
    private fun prepareDatasets(
        viewInstance: DashboardView,
        publication: DashboardPublicationDeclaration,
        routePlan: PublicationRouteSet,
        generatedAt: Instant,
        store: DatastoreRevisions?,
        projectQuery: (String, List<Any?>) -> Rows,
        secrets: List<String>,
        datasetWarnings: SensitiveDataScanner,
    ): List<PreparedPublication> {
        // This counter is local, so queries made while preparing datasets are not included in the
        // summary's query count.
        val queryCount = Ref.IntRef()
        val dataContext = PublicationDataContext(
            generatedAt,
            queryCount,
            projectQuery,
            locale,
            zone,
            store?.dataRevision,
        )
        val datasetList = try {
            viewInstance.publicationData(dataContext)
        } catch (t: Throwable) {
            if (t is DashboardRuntimeException) throw t
            throw DashboardRuntimeException("Dataset preparation failed: ${describeError(t)}", t)
        }
        return PublicationPayloads.buildDatasets(
            publication.datasets,
            datasetList,
            routePlan,
            secrets,
            datasetWarnings::scanText,
            datasetWarnings::scanTextExcludingPhones,
        )
    }

    /**
     * Turns a data dashboard into a candidate bundle: the data returned by data(), the view runtime
     * and the authored view, after the view has been checked against that data.
     */
    private suspend fun publishDataDashboard(
        host: DashboardHostConfig,
        publication: DashboardPublicationDeclaration,
    ): DashboardPublicationCandidate {
        // The data path shares the timeout budget, the secrets rule, the 64 MiB limit and the
        // secret scan with renderPublication, but it renders no pages. The bundle carries app
        // files, datasets and an index, and loadView checks the view against the loaded data.
        val startedAt = nanoClock()
        val manifest = host.manifest
        val viewInstance = host.viewFactory()
        val configured = when (val availability = host.assetStore) {
            is DashboardAvailability.Available -> availability.values.filter { it.isNotEmpty() }
            DashboardAvailability.Unavailable ->
                throw DashboardRuntimeException(
                    "Configured dashboard secrets could not be read, so the bundle cannot be scanned. " +
                        "Publication refused.",
                )
        }

        // Only runtime contract 2 is accepted, matching the runtimeContract written into the
        // manifest below; anything else must be rebuilt first.
        if (manifest.runtimeContract != 2) {
            throw DashboardRuntimeException(
                "This dashboard was built for another version of Ipek's view runtime. Rebuild and activate it.",
            )
        }
        val source = viewInstance.javascript().trim()
        val stylesheet = viewInstance.stylesheet().trim()
        // The script and stylesheet checks run before any data is loaded. Any exception, not only
        // a checker rejection, becomes a DashboardRuntimeException carrying its message.
        try {
            if (source.isNotEmpty()) DashboardSourceChecker.checkScript(source, host.assetStore)
            if (stylesheet.isNotEmpty()) DashboardSourceChecker.checkStylesheet(stylesheet, host.assetStore)
        } catch (t: Throwable) {
            throw DashboardRuntimeException(t.message ?: "The dashboard view was rejected.", t)
        }

        // The loader receives the publication's includeOperationalData flag and the host's query
        // and revision sources. Only DashboardException is translated here; other exceptions
        // propagate unchanged.
        val dashboardData = try {
            dataLoader.load(
                host.directory,
                host.name,
                viewInstance,
                manifest.pages,
                manifest.artifactHash,
                host.desktopBridge,
                host.assetStore,
                publication.includeOperationalData,
                projectQuery = host.rowProvider,
                revisions = host.errorReporter,
            )
        } catch (e: DashboardException) {
            throw DashboardRuntimeException(e.message ?: "data() failed.", e)
        }

        // Everything data() returns ships, so a dataset that could not be converted blocks publication.
        val unavailable = dashboardData.datasets.firstOrNull()
        if (unavailable != null) {
            throw DashboardRuntimeException(
                "Dataset '${unavailable.id}' is unavailable (${unavailable.reason}). Everything " +
                    "data() returns is published, so fix it " +
                    (if (!publication.includeOperationalData) "(run history needs publication.includeOperationalData) " else "") +
                    "or stop returning it.",
            )
        }

        if (dashboardData.assets.isEmpty()) {
            throw DashboardRuntimeException("data() returned no datasets, so there is nothing to publish.")
        }
        // Unlike the page path, there is only one dataAsOf to check. It must be Known, and its
        // instant is used for the index and the manifest.
        val dataAsOf = (dashboardData.dataAsOf as? DataAsOf.Known)?.instant
            ?: throw DashboardRuntimeException(
                "The dashboard does not report when its data is from (dataAsOf is unknown). Return " +
                    "DashboardData(..., dataAsOf = <watermark>) from data(); publication is blocked until " +
                    "freshness is known.",
            )
        if (dashboardData.freshness == FreshnessStatus.UNKNOWN) {
            throw DashboardRuntimeException(
                "The dashboard reports unknown freshness; publication is blocked until it is known.",
            )
        }
        checkTimeout(startedAt)

        // App files get fingerprinted app/ paths through addAppFile. The base CSS and the runtime
        // script are always present; the authored CSS and the view script are added only when
        // non-blank.
        val files = LinkedHashMap<String, ByteArray>()
        val baseCssPath = addAppFile(
            files,
            "base",
            "css",
            InteractiveHtmlRenderer.fontFaceCss.toByteArray(Charsets.UTF_8),
        )
        val authoredCssPath = stylesheet.takeIf { it.isNotEmpty() }?.let {
            addAppFile(files, "authored", "css", it.toByteArray(Charsets.UTF_8))
        }
        val runtimePath = addAppFile(files, "runtime", "js", DashboardPage.viewScript.toByteArray(Charsets.UTF_8))
        val viewPath = source.takeIf { it.isNotEmpty() }?.let {
            addAppFile(files, "view", "js", it.toByteArray(Charsets.UTF_8))
        }
        val appFiles = DashboardPublicationAppFiles(baseCssPath, authoredCssPath, runtimePath, viewPath)
        // appBytes is taken before datasets are added, so it counts only the app files.
        val appBytes = files.values.sumOf { it.size.toLong() }

        for (dataset in dashboardData.assets) {
            files[dataset.datasetKey] = dataset.bytes
        }
        val generatedAt = dashboardData.generatedAt
        // The bundle's generation time comes from dashboardData rather than from this publisher's
        // clock, and the same value goes into the index, the audit identity and the manifest.
        files["data/index.json"] = PublicationPayloads.buildManifest(
            dashboardData.assets,
            dataAsOf.toEpochMilli(),
            dashboardData.freshness.name,
            generatedAt.toEpochMilli(),
        )
        files["robots.txt"] = "User-agent: *\nDisallow: /\n".toByteArray(Charsets.UTF_8)

        val warnings = LinkedHashSet<String>()
        val needsConfirmation =
            dashboardData.freshness == FreshnessStatus.STALE || dashboardData.freshness == FreshnessStatus.CACHED
        if (needsConfirmation) {
            warnings += "The dashboard marks its data as ${dashboardData.freshness.name.lowercase(Locale.ROOT)}; " +
                "publishing requires confirmation."
        }
        warnings += dashboardData.warnings
        // Links to undeclared hosts are warnings only; the rows still ship.
        warnings += collectExternalLinkViolations(dashboardData, publication.externalLinkHosts.toSet())

        val totalBytes = files.values.sumOf { it.size.toLong() }
        if (totalBytes > 67_108_864L) {
            throw DashboardRuntimeException("The bundle is larger than the 64 MiB limit.")
        }
        if (totalBytes > 16_777_216L) {
            warnings += "The bundle is larger than 16 MiB; uploads may be slow."
        }
        // This scan runs before the view check, so a bundle containing a secret never reaches
        // loadView.
        for ((relativePath, bytes) in files) {
            if (configured.any { secret -> indexOfBytes(bytes, secret.toByteArray(Charsets.UTF_8)) >= 0 }) {
                throw DashboardRuntimeException(
                    "A configured dashboard secret appears in $relativePath. Publication refused.",
                )
            }
        }

        // loadView receives the loaded data as preloaded, and markDataCompute reports the
        // remaining budget in milliseconds. Example: with a 60 s timeout and 20 s already spent,
        // it returns 40 000.
        val report = try {
            loadView(
                routeResolver,
                dataLoader,
                host.directory,
                host.name,
                manifest,
                viewInstance,
                host.title,
                host.desktopBridge,
                host.assetStore,
                preloaded = dashboardData,
                markDataCompute = { timeoutMillis - (nanoClock() - startedAt) / 1_000_000 },
            )
        } catch (e: ViewCheckTimeoutException) {
            throw DashboardRuntimeException(
                "Preparing the publication took longer than ${timeoutMillis / 1000} seconds and was stopped " +
                    "while checking the view (${e.checkedStates} of ${e.totalStates} page states drawn). A page that draws " +
                    "slowly, or a script that never finishes, is the usual cause.",
                e,
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown untouched, so it still cancels the caller instead
            // of being reported as a failed view check.
            throw e
        } catch (t: Throwable) {
            throw DashboardRuntimeException("The dashboard view could not be checked: ${describeError(t)}", t)
        }
        // A report with any failing state blocks publication, using the report's own description
        // of the problems.
        if (!report.allOk()) {
            throw DashboardRuntimeException(report.describeProblems("The published view fails on"))
        }
        checkTimeout(startedAt)

        // Same identity scheme as the page path, except that the data revision is taken from the
        // data declaration.
        val identity = listOf(
            manifest.artifactHash,
            dashboardData.declaration?.dataRevision?.toString() ?: "",
            generatedAt.toEpochMilli().toString(),
            nonceSource(),
        ).joinToString("\u001f")
        val auditHash = "sha256:" + DashboardStore.keyOf(identity)

        val publicationFiles = files.entries.sortedBy { it.key }.map { entry ->
            DashboardPublicationFile(entry.key, entry.value.size.toLong(), DashboardStore.digestOf(entry.value))
        }
        // Format number 4, with model data. The entry route is the first declared page and the
        // route count is the number of pages, since this bundle has no HTML routes.
        val draftManifest = DashboardPublicationManifest(
            4,
            "",
            auditHash,
            manifest.dashboardId,
            manifest.artifactHash,
            manifest.sourceHash,
            manifest.sdkVersion,
            dashboardData.declaration?.dataRevision,
            dashboardData.declaration?.schemaRevision,
            generatedAt.toEpochMilli(),
            dataAsOf.toEpochMilli(),
            dashboardData.freshness.name,
            manifest.pages.first(),
            manifest.pages.size,
            publicationFiles,
            publication.externalLinkHosts,
            model = "data",
            runtimeContract = 2,
            pages = manifest.pages,
            appFiles = appFiles,
            title = host.title,
        )
        val publicationManifest = draftManifest.copy(
            publicationId = "sha256:" + DashboardStore.keyOf(
                DashboardStore.jsonFormat().encodeToString(DashboardPublicationManifest.serializer(), draftManifest) +
                    "\u001f" + publicationFiles.joinToString("\u001f") { it.sha256 },
            ),
        )
        val candidateName = nonceSource()
        // Summary fields that describe HTML pages are zero here: no HTML bytes and no per-page
        // query count. The query count slot carries the number of diagnostics, and the script path
        // is the runtime file.
        val summary = DashboardPublicationSummary(
            candidateName,
            manifest.pages,
            warnings.take(50),
            totalBytes,
            0L,
            appBytes,
            appFiles.runtime,
            needsConfirmation,
            0,
            dashboardData.diagnostics.size,
            dashboardData.assets.map { dataset ->
                DashboardPublicationDatasetSummary(
                    dataset.dataset.id,
                    dataset.dataset.title,
                    dataset.revision,
                    dataset.bytes.size.toLong(),
                    dataset.dataset.columns.map { it.name },
                )
            },
        )
        return writeBundle(host, files, publicationManifest, summary, configured, appFiles.runtime, candidateName)
    }

    /**
     * Warnings for URL columns whose rows link to hosts that are not declared in
     * `publication.externalLinkHosts`.
     */
    private fun collectExternalLinkViolations(data: DashboardBundle, allowed: Set<String>): List<String> {
        val reasons = mutableListOf<String>()
        for (prepared in data.assets) {
            val urlColumns = prepared.dataset.columns.filter { it.type == PublicationColumnType.URL }
            for (column in urlColumns) {
                val hosts = prepared.dataset.rows
                    .mapNotNull { row ->
                        (row[column.name] as? CharSequence)?.let { value ->
                            runCatching { URI(value.toString().trim()).host }.getOrNull()
                                ?.lowercase(Locale.ROOT)
                                ?.trimEnd('.')
                        }
                    }
                    .filter { host -> host !in allowed }
                    .distinct()
                // One warning per column, listing up to five distinct hosts, followed by an
                // ellipsis when there are more.
                if (hosts.isNotEmpty()) {
                    reasons +=
                        "Dataset '${prepared.dataset.id}' column '${column.name}' links to hosts the dashboard does not " +
                        "declare in publication.externalLinkHosts (${hosts.take(5).joinToString()}" +
                        "${if (hosts.size > 5) ", \u2026" else ""}); those links will not open on the site."
                }
            }
        }
        return reasons
    }

    /**
     * Assemble the candidate into `<outputDirectory>/<name>`: the bytes are staged in a sibling
     * directory, the sidecars are written next to `site/`, and the tree is moved into place only when
     * the whole thing validates.
     */
    private fun writeBundle(
        host: DashboardHostConfig,
        bundle: Map<String, ByteArray>,
        manifest: DashboardPublicationManifest,
        summary: DashboardPublicationSummary,
        secrets: List<String>,
        scriptPath: String,
        name: String,
    ): DashboardPublicationCandidate {
        // Staging is a sibling named after the candidate with a .tmp suffix in the same output
        // directory, and it is moved onto target at the end.
        val staging = File(host.outputDirectory, "$name.tmp")
        val target = File(host.outputDirectory, name)
        host.outputDirectory.mkdirs()
        // deleteRecursively can report failure even when nothing is left, so the run fails only
        // when the staging path still exists.
        if (!staging.deleteRecursively() && staging.exists()) {
            throw DashboardRuntimeException("Could not clear publication staging.")
        }
        // Bundle files go under site/, while the summary and the manifest sit beside it in the
        // candidate root, outside the site tree.
        val site = File(staging, "site")
        for ((relativePath, content) in bundle) {
            val destination = File(site, relativePath)
            destination.parentFile.mkdirs()
            destination.writeBytes(content)
        }
        File(staging, "candidate-summary.json").writeText(
            DashboardStore.jsonFormat().encodeToString(
                DashboardPublicationSummary.serializer(),
                summary,
            ),
            Charsets.UTF_8,
        )
        File(staging, "publication-manifest.json").writeText(
            DashboardStore.jsonFormat().encodeToString(
                DashboardPublicationManifest.serializer(),
                manifest,
            ),
            Charsets.UTF_8,
        )
        // Final validation inspects the written site tree against the manifest, the secrets and
        // the script path. On failure, staging is removed and up to five problems are reported.
        val validation = PublicationValidator.validateBundle(site, manifest, secrets, scriptPath)
        if (validation.isNotEmpty()) {
            staging.deleteRecursively()
            throw DashboardRuntimeException(
                "The bundle failed final validation: ${validation.take(5).joinToString("; ")}",
            )
        }
        // With ATOMIC_MOVE, the candidate appears under its final name all at once; Files.move
        // throws if the file system cannot perform the move atomically.
        Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return DashboardPublicationCandidate(target, manifest, summary)
    }

    /**
     * Place publication metadata inside `<head>`: a charset if missing, robots, the content security
     * policy and the publication hash, each right after the previous one. Without a script of its own
     * the page loads [scriptHref] and keeps pretty printing.
     */
    private fun injectHeadTags(
        originalHtml: String,
        publicationHash: String,
        scriptHref: String,
        csp: String,
        hasScript: Boolean,
    ): String {
        // Jsoup builds a head element even when the input lacks one, so document.head() always has
        // a place to insert tags.
        val document = Jsoup.parse(originalHtml)
        val head = document.head()
        // The existing charset meta is the anchor; when there is none, a utf-8 charset meta is
        // appended to the head first.
        val anchor = head.selectFirst("meta[charset]")
            ?: head.appendElement("meta").attr("charset", "utf-8")
        anchor.after("<meta name=\"robots\" content=\"noindex,nofollow\">")
        // Each tag is placed after the first matching element in head, so the chain reads charset,
        // robots, CSP, publication hash. The non-null assertions hold because the previous step
        // has just inserted a match.
        head.selectFirst("meta[name=robots]")!!
            .after("<meta http-equiv=\"Content-Security-Policy\" content=\"$csp\">")
        head.selectFirst("meta[http-equiv]")!!
            .after("<meta name=\"ipek-publication\" content=\"$publicationHash\">")
        // Pages without authored JavaScript load the shared runtime as a deferred script appended
        // at the end of head.
        if (!hasScript) {
            head.appendElement("script")
                .attr("src", scriptHref)
                .attr("defer", "defer")
        }
        // Pretty printing is turned off only for script-mode pages, so their markup is serialized
        // without reformatting.
        document.outputSettings().prettyPrint(!hasScript)
        return document.outerHtml()
    }

    /** Throws once more than the timeout has passed since [startedAt]. */
    private fun checkTimeout(startedAt: Long) {
        // Integer division truncates to whole milliseconds. Example: with a 60 000 ms timeout, 60
        // 000.9 ms elapsed still passes, while 60 001 ms throws.
        val elapsed = (nanoClock() - startedAt) / 1_000_000
        if (elapsed > timeoutMillis) {
            throw DashboardRuntimeException(
                "Preparing the publication took longer than ${timeoutMillis / 1000} seconds and was stopped.",
            )
        }
    }

    /** Stores [bytes] under a fingerprinted `app/` path and returns that path. */
    private fun addAppFile(
        files: LinkedHashMap<String, ByteArray>,
        name: String,
        extension: String,
        bytes: ByteArray,
    ): String {
        // The path depends on the content bytes through hashedAssetName; adding the same name and
        // bytes twice overwrites a single entry.
        val path = "app/" + PublicationAssets.hashedAssetName(name, extension, bytes)
        files[path] = bytes
        return path
    }

    companion object {
        /**
         * Twelve random bytes from SecureRandom become 24 lowercase hex characters.
         */
        private fun newNonce(): String {
            val bytes = ByteArray(12)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { toHex(it) }
        }

        /**
         * Formatting a negative Byte with %x yields its unsigned value, so -1 becomes ff and every
         * byte gives exactly two characters.
         */
        private fun toHex(byte: Byte): String = "%02x".format(byte)

        /**
         * A list at or under maxRows is returned as is; a longer one is copied with its first
         * maxRows rows and true as the third Rows argument. Example: 1500 rows with maxRows 1000
         * keep rows 0 to 999.
         */
        private fun limitRows(rows: Rows, maxRows: Int): Rows = if (rows.rows.size <= maxRows) {
            rows
        } else {
            Rows(rows.columns, rows.rows.take(maxRows), true)
        }

        /**
         * Falls back to the exception's class name when there is no message, and caps the result
         * at 400 characters.
         */
        private fun describeError(throwable: Throwable): String =
            (throwable.message ?: throwable::class.simpleName ?: "").take(400)

        private fun indexOfBytes(haystack: ByteArray, needle: ByteArray): Int {
            // An empty needle, or one longer than the haystack, reports no match.
            if (needle.isEmpty() || needle.size > haystack.size) return -1
            // Tries every start position in turn. Example: haystack [1, 2, 3] and needle [2, 3]
            // try starts 0 and 1, and the search returns 1.
            for (index in 0..(haystack.size - needle.size)) {
                var matched = true
                for (j in needle.indices) {
                    if (haystack[index + j] != needle[j]) {
                        matched = false
                        break
                    }
                }
                if (matched) return index
            }
            return -1
        }
    }
}
