/*
 * Runs the dashboard's local HTTP server. A Setup interceptor adds no-cache and security headers
 * to each request and stores a fresh script nonce in the call attributes. It then refuses any
 * request that RequestSecurityChecker rejects, passing it the token from the /d/{token}/ path
 * segment. registerRoutes maps every GET and POST path under /d/{token}/ to a handler. Page
 * requests pass through handlePage: it either redirects to the app shell, or renders on the IO
 * pool with a 15 s timeout and serves the result through respondRender. When validation rejects
 * the render or rendering throws, it serves the last cached good render. One AtomicBoolean per
 * installed application is shared by the view and interactive page routes, so only the first page
 * request may be answered from the cache. The DashboardRoutes object exposes the file's private
 * helpers through internal members.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import com.quameren.dashboard.sdk.SortDirection
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.analytics.AnalyticsEvent
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveChannel
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.util.AttributeKey
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.html.FormMethod
import kotlinx.html.InputType
import kotlinx.html.a
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.form
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.html
import kotlinx.html.input
import kotlinx.html.link
import kotlinx.html.main
import kotlinx.html.meta
import kotlinx.html.p
import kotlinx.html.stream.createHTML
import kotlinx.html.title
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

/** Ktor route handlers for the dashboard endpoints. */
object DashboardRoutes {
    internal val logger get() = log
    /**
     * The Setup interceptor stores the per-request nonce under this key; respondRender and
     * publicationAsset read it back, so both rely on that interceptor having run for the call.
     */
    internal val scriptNonceKey: AttributeKey<String> get() = com.quameren.desktop.dashboard.scriptNonceKey
    /**
     * Accepts 1 to 64 characters: a lowercase letter or digit first, then lowercase letters,
     * digits or hyphens, e.g. "sales-2" but not "-sales" or "Sales".
     */
    internal val slugRegex: Regex get() = com.quameren.desktop.dashboard.slugRegex

    /**
     * Returns null both when there is no data source and when reading its descriptor throws.
     */
    internal fun findConfig(deps: DashboardRouteDependencies): DashboardDataDescriptor? =
        com.quameren.desktop.dashboard.findConfig(deps)

    internal fun resolvePages(deps: DashboardRouteDependencies): List<String> =
        com.quameren.desktop.dashboard.resolvePages(deps)

    /**
     * Uses form encoding with spaces turned into %20, so "my page" becomes "my%20page".
     */
    internal fun encodePathSegment(value: String): String = encodeUriComponent(value)

    /**
     * The flag passed as `presented` is handlePage's first-request flag; setting it to true stops
     * later calls on the same flag from using the cached render.
     */
    internal suspend fun handlePageRequest(
        call: ApplicationCall,
        deps: DashboardRouteDependencies,
        presented: AtomicBoolean,
        page: String,
    ) = call.handlePage(deps, presented, page)

    /**
     * A null result means a 413 or 400 response has already been sent, so callers must return
     * without responding again.
     */
    internal suspend fun receiveJsonBody(call: ApplicationCall): JsonObject? = call.receiveJsonBody()

    internal suspend fun respondJson(call: ApplicationCall, outcome: ActionOutcome) = call.respondJson(outcome)

    /**
     * Wraps the text as {"message": ...} in a JSON body with the given status.
     */
    internal suspend fun respondError(call: ApplicationCall, message: String, status: HttpStatusCode) =
        call.respondMessage(message, status)

    /**
     * Reads an action request from the body; the top-level function of the same name is reached
     * through parseRenderReport instead.
     */
    internal fun parseViewRequest(body: JsonObject): DashboardDataActionRequest = readViewRequest(body)

    internal fun parseRenderReport(body: JsonObject, pages: List<String>): DashboardViewReport? =
        com.quameren.desktop.dashboard.parseViewRequest(body, pages)

    internal fun sanitizeParams(parameters: Parameters): Map<String, List<String>> =
        com.quameren.desktop.dashboard.sanitizeParams(parameters)

    internal fun buildBootstrapJson(
        data: DashboardDataDescriptor,
        token: String,
        page: String,
        params: Map<String, List<String>>,
        nonce: String,
        serverNotices: List<DashboardShellNotice>,
    ): String = com.quameren.desktop.dashboard.buildBootstrapJson(data, token, page, params, nonce, serverNotices)

    internal fun renderConfirm(page: DashboardConfirmationPage, returnHref: String): String =
        com.quameren.desktop.dashboard.renderConfirm(page, returnHref)

    internal fun renderDashboardPage(title: String, message: String, css: String, action: String? = null): String =
        com.quameren.desktop.dashboard.renderDashboardPage(title, message, css, action)

    /**
     * Same renderer as renderDashboardPage, but it also sets the action label and an optional
     * settings link.
     */
    internal fun renderDashboard(
        title: String,
        message: String,
        css: String,
        action: String?,
        actionLabel: String,
        settings: String?,
    ): String = com.quameren.desktop.dashboard.renderDashboardPage(title, message, css, action, actionLabel, settings)

    /** Redirects (307) to the view of the first configured page. */
    class RedirectHandler(private val cfg: DashboardRouteDependencies) {
        // The Location is relative, so from /d/ab12/view the browser resolves "view/home" to
        // /d/ab12/view/home. first() needs a non-empty page list.
        suspend operator fun invoke(context: RoutingContext) {
            context.call.response.header(HttpHeaders.Location, "view/" + resolvePages(cfg).first())
            context.call.respondText("", ContentType.Text.Plain, HttpStatusCode.TemporaryRedirect)
        }
    }

    /** Opens the posted `url` (with its optional `bundle`) and responds with the outcome as JSON. */
    class OpenLinkHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val data = cfg.data
            // A null body has already been answered by receiveJsonBody.
            val body = receiveJsonBody(context.call) ?: return
            val url = (body["url"] as? JsonPrimitive)?.contentOrNull
            // A missing bundle becomes the empty string rather than failing the request.
            val bundle = (body["bundle"] as? JsonPrimitive)?.contentOrNull ?: ""
            // A missing data service, missing url or url over 4,096 characters is still answered
            // with 200, and the JSON outcome reports the failure.
            if (data == null || url == null || url.length > 4096) {
                respondJson(context.call, ActionOutcome.OpenedOutcome(false, "The link could not be opened."))
                return
            }
            // `openLink` runs on the IO pool rather than on a Ktor event-loop thread.
            val outcome = withContext(Dispatchers.IO) { data.openLink(url, bundle) }
            respondJson(context.call, outcome)
        }
    }

    /** Records the posted report through the data service and always answers `{}`. */
    class EventHandler2(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            val data = cfg.data
            // Invalid bodies were already answered with 413 or 400, so only valid JSON objects
            // reach the recording step.
            val body = receiveJsonBody(context.call) ?: return
            // Without a descriptor the page list is empty, so parseRenderReport rejects every page
            // and nothing is recorded.
            val pages = findConfig(cfg)?.pages ?: emptyList()
            val payload = parseRenderReport(body, pages)
            // A failure to record the report is ignored; the response stays `{}` with 200.
            if (data != null && payload != null) {
                runCatching { data.acknowledgeNotice(payload) }
            }
            context.call.respondText("{}", ContentType.Application.Json, HttpStatusCode.OK)
        }
    }

    /** Serves the rendered style guide, or a 500 when its validation fails. */
    class StyleGuideHandler(private val cfg: DashboardRouteDependencies) {
        /**
         * Rendering runs on the request coroutine; the HTML is sent only when validation found no
         * rejections.
         */
        suspend operator fun invoke(context: RoutingContext) {
            val output = cfg.renderStyleGuide()
            if (output.validation.hasNoRejections()) {
                context.call.respondText(output.html, ContentType.Text.Html, HttpStatusCode.OK)
            } else {
                context.call.respondText(
                    "style_guide_validation_failed",
                    ContentType.Text.Plain,
                    HttpStatusCode.InternalServerError,
                )
            }
        }
    }

    /** Serves the settings page; a missing provider or page answers 404 `settings_unavailable`. */
    class SettingsPageHandler(private val cfg: DashboardRouteDependencies) {
        suspend operator fun invoke(context: RoutingContext) {
            // Both a missing provider and a provider that returns null give the 404.
            val html = cfg.settingsPage?.invoke()
            if (html == null) {
                context.call.respondText("settings_unavailable", ContentType.Text.Plain, HttpStatusCode.NotFound)
            } else {
                context.call.respondText(html, ContentType.Text.Html, HttpStatusCode.OK)
            }
        }
    }

}

private val log = KotlinLogging.logger {}
/**
 * Page names: 1 to 80 ASCII letters, digits, underscores or hyphens. Because Regex.matches needs a
 * whole-string match, "home/x" is refused.
 */
private val pageNameRegex = Regex("[A-Za-z0-9_-]{1,80}")
/**
 * Lowercase hex of 8 to 64 characters; publicationAsset requires it for the publication nonce
 * segment.
 */
private val hexTokenRegex = Regex("[a-f0-9]{8,64}")
private val slugRegex = Regex("[a-z0-9][a-z0-9-]{0,63}")
private val scriptNonceKey = AttributeKey<String>("dashboard-script-nonce")

internal fun Application.install(
    boundPort: () -> Int,
    sessionToken: String,
    deps: DashboardRouteDependencies,
) {
    // Shared by all page routes of this application; the first page request flips it to true.
    val shutdown = AtomicBoolean(false)

    // Setup runs before routing, so every response, refused ones included, gets the security
    // headers, and each request gets a nonce before any handler runs.
    intercept(ApplicationCallPipeline.Setup) {
        call.applySecurityHeaders()
        // For "/d/ab12/view/home" the split gives ["", "d", "ab12", "view", "home"], so the token
        // is "ab12". A path outside /d/ gives a null token.
        val pathSegments = call.request.path().split("/")
        val segment = if (pathSegments.size >= 3 && pathSegments[1] == "d") pathSegments[2] else null
        // The checker is built per request, so boundPort() is read again on every call.
        val decision = RequestSecurityChecker(
            port = boundPort(),
            sessionToken = sessionToken,
        ).check(
            RequestContext(
                host = call.request.headers[HttpHeaders.Host],
                origin = call.request.headers[HttpHeaders.Origin],
                fetchSite = call.request.headers["Sec-Fetch-Site"],
                token = segment,
            ),
        )
        // finish() stops the pipeline after the refusal, so no route handler runs for that call.
        if (!decision.allowed) {
            call.respondText(
                decision.reason,
                ContentType.Text.Plain,
                HttpStatusCode.fromValue(decision.statusCode),
            )
            finish()
        }
    }

    routing {
        // Route handlers receive the same shutdown flag created above.
        deps.registerRoutes(shutdown, this)
    }
}

private fun resolvePages(deps: DashboardRouteDependencies): List<String> {
    // The live list replaces the configured pages only if it is non-empty, every name matches
    // pageNameRegex and no name repeats. For example, ["home","home"] or ["bad name"] falls back
    // to deps.pages.
    val live = deps.currentPages()
    val valid = live.isNotEmpty() &&
        live.all { it.matches(pageNameRegex) } &&
        live.distinct().size == live.size
    return if (valid) live else deps.pages
}

/**
 * runCatching turns any exception from the descriptor into null, and handlePage then serves the
 * view route instead of redirecting to the app shell.
 */
private fun findConfig(deps: DashboardRouteDependencies): DashboardDataDescriptor? =
    deps.data?.let { source -> runCatching { source.descriptor }.getOrNull() }

internal fun buildBootstrapJson(
    data: DashboardDataDescriptor,
    token: String,
    page: String,
    params: Map<String, List<String>>,
    nonce: String,
    serverNotices: List<DashboardShellNotice>,
): String {
    // The URLs are absolute from the token root, so they resolve the same at any path depth. For
    // token "ab12" the page URL becomes "/d/ab12/app/{page}", and the {page} and {id} placeholders
    // stay literal in the config.
    val root = "/d/$token/"
    // The encoded build identity goes into the ?a= query of the authored stylesheet and view
    // script URLs.
    val buildQuery = encodeUriComponent(data.identity)
    // Optional URLs are null when their feature is off: the action URLs need canAct, open and
    // report need mode "app", and settings needs settingsAvailable.
    val shellConfig = DashboardShellConfig(
        mode = data.mode,
        title = data.title,
        pages = data.pages,
        page = page,
        params = params,
        urls = DashboardShellUrls(
            page = "${root}app/{page}",
            entry = "${root}app",
            catalog = "${root}data/index.json",
            dataset = "${root}data/{id}.json",
            baseCss = "${root}runtime/base.css",
            authoredCss = if (data.hasAuthoredCss) "${root}runtime/authored.css?a=$buildQuery" else null,
            runtime = "${root}runtime/ipek-view.js",
            view = if (data.hasScript) "${root}runtime/view.js?a=$buildQuery" else null,
            actionToken = if (data.canAct) "${root}action-token/{id}" else null,
            action = if (data.canAct) "${root}action/{id}" else null,
            open = if (data.mode == "app") "${root}open" else null,
            settings = if (data.settingsAvailable) "${root}settings" else null,
            report = if (data.mode == "app") "${root}report" else null,
        ),
        nonce = nonce,
        canAct = data.canAct,
        externalLinkHosts = data.externalLinkHosts,
        notices = data.notices + serverNotices,
        build = data.identity,
        locale = Locale.getDefault().toLanguageTag(),
        timeZone = ZoneId.systemDefault().id,
    )
    // The result is whatever DashboardPage.renderPage produces for the assembled config.
    return DashboardPage.renderPage(shellConfig)
}

/**
 * Drops names that start with _ipek_, are empty or are longer than 80 characters, and only then
 * keeps the first 100. Each name keeps at most 50 values, each cut to 2,000 characters.
 */
internal fun sanitizeParams(parameters: Parameters): Map<String, List<String>> =
    parameters.names()
        .filterNot { it.startsWith("_ipek_") }
        .filter { it.isNotEmpty() && it.length <= 80 }
        .take(100)
        .associateWith { name ->
            parameters.getAll(name).orEmpty().take(50).map { it.take(2_000) }
        }

/**
 * Building the body with JsonPrimitive lets the serializer escape quotes and control characters in
 * the message.
 */
private suspend fun ApplicationCall.respondMessage(message: String, status: HttpStatusCode) {
    respondText(
        buildJsonObject { put("message", JsonPrimitive(message)) }.toString(),
        ContentType.Application.Json,
        status,
    )
}

private suspend fun ApplicationCall.respondJson(result: ActionOutcome) {
    // Always answers 200; success or failure travels inside the outcome's JSON.
    respondText(result.toJson().toString(), ContentType.Application.Json, HttpStatusCode.OK)
}

private suspend fun ApplicationCall.receiveJsonBody(): JsonObject? {
    // A declared length over 65,536 is refused before any read. A missing or non-numeric
    // Content-Length skips this check and relies on the bounded read below.
    request.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.let { length ->
        if (length > 65_536L) {
            respondText("request_too_large", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge)
            return null
        }
    }
    // One byte over the limit is read so that oversized bodies can be detected.
    val body = receiveChannel().readRemaining(65_537L).readByteArray()
    // Exactly 65,536 bytes pass; the 65,537th byte marks the body as too large.
    if (body.size > 65_536) {
        respondText("request_too_large", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge)
        return null
    }
    // Malformed JSON and valid JSON that is not an object, such as [1], both become null and get
    // the same 400.
    val parsed = runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
    if (parsed == null) {
        respondMessage("The request is not a JSON object.", HttpStatusCode.BadRequest)
        return null
    }
    return parsed
}

internal fun parseViewRequest(
    body: JsonObject,
    pages: List<String>,
): DashboardViewReport? {
    // The report is dropped unless its page is one of the pages passed in.
    val page = (body["page"] as? JsonPrimitive)?.contentOrNull ?: return null
    if (page !in pages) return null
    // A bundle longer than 64 characters is dropped to null rather than refusing the whole report.
    val bundle = (body["bundle"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.length <= 64 }
    val error = (body["error"] as? JsonPrimitive)?.contentOrNull
    // An error report ignores ms and nodes. Any error name outside RESERVED_NAMES is recorded as
    // "other".
    if (error != null) {
        val mapped = error.takeIf { it in DashboardViewReport.RESERVED_NAMES } ?: "other"
        return DashboardViewReport(page = page, bundleId = bundle, renderMillis = null, nodes = null, errorKind = mapped)
    }
    // Both ms (0..600,000) and nodes (0..10,000,000) must be present and in range, or the report
    // is dropped. For example, {"page":"home","ms":250,"nodes":1200} yields renderMillis 250 and
    // nodes 1200. The nodes bound fits in Int, so toInt() cannot overflow.
    val ms = (body["ms"] as? JsonPrimitive)?.longOrNull?.takeIf { it in 0..600_000L } ?: return null
    val nodes = (body["nodes"] as? JsonPrimitive)?.longOrNull?.takeIf { it in 0..10_000_000L } ?: return null
    return DashboardViewReport(
        page = page,
        bundleId = bundle,
        renderMillis = ms,
        nodes = nodes.toInt(),
        errorKind = null,
    )
}

/**
 * token, bundle and page use hard casts, so a missing or non-primitive value throws instead of
 * returning null. freshData stays false unless the value reads as the boolean true.
 */
private fun readViewRequest(body: JsonObject): DashboardDataActionRequest =
    DashboardDataActionRequest(
        token = (body["token"] as JsonPrimitive).content,
        bundleId = (body["bundle"] as JsonPrimitive).content,
        fields = parseFieldMap(body, "fields"),
        freshData = (body["freshData"] as? JsonPrimitive)?.booleanOrNull == true,
        page = (body["page"] as JsonPrimitive).content,
        params = parseFieldMap(body, "params"),
    )

/**
 * A missing or non-object key yields an empty map. Each value must be an array of primitives,
 * otherwise the casts throw.
 */
private fun parseFieldMap(body: JsonObject, key: String): Map<String, List<String>> =
    (body[key] as? JsonObject).orEmpty().mapValues { (_, array) ->
        (array as JsonArray).map { (it as JsonPrimitive).content }
    }

private fun ApplicationCall.applySecurityHeaders() {
    // The three headers together turn off caching by both HTTP/1.1 and older clients.
    response.header(HttpHeaders.CacheControl, "no-store, max-age=0")
    response.header(HttpHeaders.Pragma, "no-cache")
    response.header(HttpHeaders.Expires, "0")
    val path = request.path()
    val publication = "/publication/" in path
    // Only a single page segment of up to 80 characters matches, e.g. "/d/ab12/interactive/home".
    // A trailing slash or extra segment falls through to the default policy.
    val interactiveRoute = path.matches(Regex("""/d/[A-Za-z0-9_-]+/interactive/[A-Za-z0-9_-]{1,80}"""))
    val app = path.matches(Regex("""/d/[A-Za-z0-9_-]+/app/[A-Za-z0-9_-]{1,80}"""))
    // Every request gets its own nonce, and the policy below and the rendered script tags must use
    // that same value.
    val nonce = InteractiveHtmlRenderer.generateNonce()
    attributes.put(scriptNonceKey, nonce)
    // Publication paths get no policy here; publicationAsset sets one on each of its responses.
    if (!publication) {
        response.header(
            "Content-Security-Policy",
            when {
                // App shell pages use DashboardPage's policy, interactive pages the renderer's
                // policy. All other paths get a policy that allows no scripts and only inline or
                // same-origin styles.
                app -> DashboardPage.contentSecurityPolicy(nonce)
                interactiveRoute -> InteractiveHtmlRenderer.buildCsp(nonce)
                publication -> "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; " +
                    "img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; " +
                    "base-uri 'none'; frame-ancestors 'none'"
                else -> "default-src 'none'; style-src 'self' 'unsafe-inline'; " +
                    "font-src 'self'; img-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'"
            },
        )
    }
    // These three headers go on every response, including the ones the security check refuses.
    response.header("Referrer-Policy", "same-origin")
    response.header("X-Content-Type-Options", "nosniff")
    response.header("X-Frame-Options", "DENY")
}

// View request parsing and presentation flow.

private fun buildViewState(parameters: Parameters, page: String): ViewState {
    // Builds the page's ViewState from the query. Every query name that is not reserved, does not
    // start with _ipek_ and is at most 2,000 characters long becomes a filter, up to 100 names
    // with 50 values of 2,000 characters each.
    val dataKeys = parameters.names()
        .filterNot { it in ViewState.RESERVED_QUERY_KEYS }
        .filterNot { it.startsWith("_ipek_") }
        .filter { it.length <= 2_000 }
        .take(100)
    val sortColumn = parameters["sort"]?.take(2_000)
    // The comparison ignores case, so "DESC" also sorts descending; a missing or other value sorts
    // ascending.
    val sortDirection = if (parameters["dir"].equals("desc", true)) SortDirection.DESC else SortDirection.ASC
    val filters = dataKeys.associateWith { name ->
        parameters.getAll(name).orEmpty().take(50).map { it.take(2_000) }
    }
    // Non-numeric offsets become 0 and numeric ones are clamped, so "-5" gives 0 and "5000000"
    // gives 1,000,000.
    val offset = parameters["offset"]?.toIntOrNull()?.coerceIn(0, 1_000_000) ?: 0
    val searchText = parameters["q"]?.take(2_000)
    return ViewState(page, sortColumn, sortDirection, filters, offset, searchText)
}

private fun renderConfirm(page: DashboardConfirmationPage, returnHref: String): String {
    // The relative links assume a /d/{token}/confirm/{intent} path. From /d/ab12/confirm/x,
    // "../action/a%20b" resolves to /d/ab12/action/a%20b. kotlinx.html escapes the text of lines
    // and warnings.
    return "<!doctype html>\n" + createHTML(prettyPrint = true).html {
        head {
            meta(charset = "utf-8")
            meta(name = "viewport", content = "width=device-width, initial-scale=1")
            link(rel = "stylesheet", href = "../asset/dashboard.css")
            title { +"Confirm dashboard action" }
        }
        body {
            main("page") {
                div("panel") {
                    div("eyebrow") { +"Confirmation required" }
                    h1("title") { +"Confirm this action" }
                    page.lines.forEach { line -> p { +line } }
                    page.warnings.forEach { warning -> div("banner warn") { +warning } }
                    form(action = "../action/${encodeUriComponent(page.actionId)}", method = FormMethod.post, classes = "row") {
                        // The intent token is posted back as a hidden field with the action, and
                        // its _ipek_ prefix keeps it out of sanitizeParams and the view filters.
                        input(type = InputType.hidden, name = "_ipek_intent_token") { value = page.intentToken }
                        input(type = InputType.submit, classes = "action") { value = "Confirm" }
                        // The page's own returnHref wins; otherwise the cancel link goes to the
                        // encoded page under ../view/.
                        a(href = page.returnHref ?: "../view/${encodeUriComponent(returnHref)}", classes = "link") { +"Cancel" }
                    }
                }
            }
        }
    }
}

private fun encodeUriComponent(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

private suspend fun ApplicationCall.respondRender(
    deps: DashboardRouteDependencies,
    output: DashboardRenderOutput,
    freshness: FreshnessSource,
    renderStartedNanos: Long? = null,
) {
    // Interactive output is only served on the interactive route, static output only on the view route.
    val interactive = output.authoredJavascript != null
    // Output is interactive when it carries authored JavaScript. A mismatch with the path
    // redirects to the sibling route and keeps the query, e.g. /d/t/view/home?x=1 goes to
    // ../interactive/home?x=1.
    if (interactive != ("/interactive/" in request.path())) {
        val query = request.queryString().ifEmpty { null }?.let { "?$it" }.orEmpty()
        val mode = if (interactive) "interactive" else "view"
        response.header(HttpHeaders.Location, "../$mode/${request.path().substringAfterLast('/')}$query")
        respondText("", ContentType.Text.Plain, HttpStatusCode.TemporaryRedirect)
        return
    }
    // The notice id is capped at 2,000 characters and resolved through deps.takeNotice. When no
    // notice is found, or withNotice returns null, the output is served unchanged.
    val notice = request.queryParameters["_ipek_notice"]?.takeIf { it.length <= 2_000 }?.let { deps.takeNotice(it) }
    val presented = notice?.let { output.withNotice(it.message, false) ?: output } ?: output
    // The nonce comes from the Setup interceptor, so it matches the policy header already set on
    // this response.
    val html = InteractiveHtmlRenderer.renderInteractive(presented, attributes[scriptNonceKey])
    // Only handlePage's main path passes a start time; the cached fallbacks send no completion
    // event.
    if (renderStartedNanos != null) {
        deps.analytics.track(
            AnalyticsEvent.DASHBOARD_RENDER_COMPLETED,
            mapOf(
                "duration_ms" to (System.nanoTime() - renderStartedNanos).coerceAtLeast(0L) / 1_000_000,
                "page" to request.path().substringAfterLast('/'),
                "query_count" to output.queries.size,
                "bytes" to output.html.toByteArray(Charsets.UTF_8).size,
                "render_source" to freshness.name.lowercase(Locale.ROOT),
            ),
        )
    }
    // onPresented receives the output without the notice.
    deps.onPresented(output, freshness)
    respondText(html, ContentType.Text.Html, HttpStatusCode.OK)
}

private suspend fun ApplicationCall.handlePage(
    deps: DashboardRouteDependencies,
    shutdown: AtomicBoolean,
    page: String,
) {
    // A readable descriptor means the app shell serves this dashboard, so the view route only
    // redirects: /d/t/view/home?x=1 goes to ../app/home?x=1.
    val config = findConfig(deps)
    if (config != null) {
        val query = request.queryString().ifEmpty { null }?.let { "?$it" }.orEmpty()
        val location = "../app/${encodeUriComponent(page)}$query"
        response.header(HttpHeaders.Location, location)
        respondText("", ContentType.Text.Plain, HttpStatusCode.TemporaryRedirect)
        return
    }
    val known = resolvePages(deps)
    // An unknown page gets an explanatory page with status 200 rather than a 404.
    if (page !in known) {
        respondText(
            renderDashboardPage(
                title = "Page unavailable",
                message = "This dashboard does not declare that page.",
                css = "../asset/dashboard.css",
            ),
            ContentType.Text.Html,
            HttpStatusCode.OK,
        )
        return
    }
    val viewState = buildViewState(request.queryParameters, page)
    val renderStarted = System.nanoTime()
    var freshness = FreshnessSource.FRESH
    val freshOutput = try {
        // The interactive check runs on the IO pool with its own 15 s timeout, separate from the
        // render timeout below.
        val interactive = withContext(Dispatchers.IO) {
            withTimeout(15_000L) { deps.interactive() }
        }
        if (("/interactive/" in request.path()) != interactive) {
            val mode = if (interactive) "interactive" else "view"
            val query = request.queryString().ifEmpty { null }?.let { "?$it" }.orEmpty()
            response.header(HttpHeaders.Location, "../$mode/$page$query")
            respondText("", ContentType.Text.Plain, HttpStatusCode.TemporaryRedirect)
            return
        }
        // Only the first page request may be answered from the cached render.
        val cached = if (shutdown.compareAndSet(false, true)) deps.loadCached(viewState) else null
        if (cached != null) {
            freshness = FreshnessSource.CACHE
            cached
        } else {
            withContext(Dispatchers.IO) {
                withTimeout(15_000L) { deps.render(viewState) }
            }
        }
    } catch (cause: Throwable) {
        // JVM errors and ordinary cancellation propagate. A TimeoutCancellationException from
        // either withTimeout is handled as a render failure, with a cached fallback.
        if (cause is VirtualMachineError || cause is LinkageError) throw cause
        if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
        handleRenderFailure(deps, cause, viewState)
        return
    }
    if (freshOutput.validation.hasNoRejections()) {
        // Unknown class names do not block the render; they are only sent to analytics, sorted.
        val warned = freshOutput.validation.getUnknownClassNames()
        if (warned.isNotEmpty()) {
            deps.analytics.track(
                AnalyticsEvent.DASHBOARD_VALIDATION_WARNED,
                mapOf(
                    "classes" to warned.sorted(),
                    "class_count" to warned.size,
                ),
            )
        }
        respondRender(deps, freshOutput, freshness, renderStarted)
        return
    }
    deps.analytics.track(
        AnalyticsEvent.DASHBOARD_RENDER_FAILED,
        mapOf(
            "reason" to "validator",
            "rule" to (freshOutput.validation.issues.firstOrNull()?.rule ?: ""),
        ),
    )
    // The fallback is the cached render for the same ViewState, and only if that render itself
    // passes validation. A loading error counts as no fallback.
    val lastGood = runCatching { deps.loadCached(viewState) }.getOrNull()
        ?.takeIf { it.validation.hasNoRejections() }
        ?.withNotice("The latest dashboard render was blocked by Ipek's safety rules. Showing the last known good view.")
    if (lastGood == null) {
        // With no usable fallback, the first validation issue's message is shown with status 422,
        // or a default text when the issue list is empty.
        val notice = freshOutput.validation.issues.firstOrNull()?.message
            ?: "The rendered page did not pass Ipek's presentation rules."
        respondText(
            renderDashboardPage(
                title = "Dashboard render blocked",
                message = notice,
                css = "../asset/dashboard.css",
            ),
            ContentType.Text.Html,
            HttpStatusCode.UnprocessableEntity,
        )
        return
    }
    // No start time is passed here, so the blocked render records only the failure event and not a
    // completion event.
    respondRender(deps, lastGood, FreshnessSource.CACHE)
}

private suspend fun ApplicationCall.handleRenderFailure(
    deps: DashboardRouteDependencies,
    cause: Throwable,
    viewState: ViewState,
) {
    // The failure is logged and counted, then handled like a validation block: cached good render
    // if any, otherwise a 500 page.
    log.warn(cause) { "Dashboard page render failed" }
    deps.analytics.track(
        AnalyticsEvent.DASHBOARD_RENDER_FAILED,
        mapOf(
            "reason" to "exception",
            "rule" to (cause::class.simpleName ?: ""),
        ),
    )
    val lastGood = runCatching { deps.loadCached(viewState) }.getOrNull()
        ?.takeIf { it.validation.hasNoRejections() }
        ?.withNotice("The dashboard could not refresh. Showing the last known good view.")
    if (lastGood == null) {
        respondText(
            renderDashboardPage(
                title = "Dashboard unavailable",
                message = "The page could not be rendered. Refresh to try again.",
                css = "../asset/dashboard.css",
            ),
            ContentType.Text.Html,
            HttpStatusCode.InternalServerError,
        )
        return
    }
    respondRender(deps, lastGood, FreshnessSource.CACHE)
}

// Shared dashboard rendering.

private fun renderDashboardPage(
    title: String,
    message: String,
    css: String,
    action: String? = null,
    actionLabel: String = "Refresh dashboard",
    settings: String? = null,
): String {
    // The title appears both in the document head and in the panel eyebrow. The action and
    // settings links are rendered only when non-null. The css href is relative to the caller's
    // path, e.g. "../asset/dashboard.css" from /d/t/view/home resolves to
    // /d/t/asset/dashboard.css.
    return "<!doctype html>\n" + createHTML(prettyPrint = true).html {
        head {
            meta(charset = "utf-8")
            meta(name = "viewport", content = "width=device-width, initial-scale=1")
            link(rel = "stylesheet", href = css)
            title { +title }
        }
        body {
            main("page") {
                div("panel missing") {
                    div("eyebrow") { +title }
                    p("dim") { +message }
                    div("row") {
                        if (action != null) a(href = action, classes = "action") { +actionLabel }
                        if (settings != null) a(href = settings, classes = "action") { +"Open dashboard settings" }
                    }
                }
            }
        }
    }
}

// Public route composition and asset lookup.

private fun DashboardRouteDependencies.registerRoutes(
    shutdown: AtomicBoolean,
    routing: Routing,
) {
    // Every route sits under /d/{token}/, and the token was already checked by the Setup
    // interceptor. Handlers are created anew for each request; only the view and interactive page
    // routes get the shared first-request flag. Ktor ranks the constant data/index.json segment
    // above the {file} parameter, so the catalog never reaches the dataset handler.
    val deps = this
    routing.get("/d/{token}/view") { DashboardRoutes.RedirectHandler(deps)(this) }
    routing.get("/d/{token}/view/{page}") { PageRouteHandler(deps, shutdown).runSuspend(this) }
    routing.get("/d/{token}/interactive/{page}") { InteractivePageRouteHandler(deps, shutdown).runHandler(this) }

    routing.get("/d/{token}/app") { AppRedirectHandler(deps).runHandler(this) }
    routing.get("/d/{token}/app/{page}") { ViewPageHandler(deps).runHandler(this) }
    routing.get("/d/{token}/runtime/{name}") { ResourceHandler(deps).runHandler(this) }
    routing.get("/d/{token}/data/index.json") { DashboardRouteHandler(deps).runSuspend(this) }
    routing.get("/d/{token}/data/{file}") { DatasetRouteHandler(deps).runSuspend(this) }
    routing.post("/d/{token}/action-token/{id}") { ActionTokenRouteHandler(deps).runRoute(this) }
    routing.post("/d/{token}/open") { DashboardRoutes.OpenLinkHandler(deps)(this) }
    routing.post("/d/{token}/report") { DashboardRoutes.EventHandler2(deps)(this) }
    routing.get("/d/{token}/style-guide") { DashboardRoutes.StyleGuideHandler(deps)(this) }
    routing.get("/d/{token}/settings") { DashboardRoutes.SettingsPageHandler(deps)(this) }
    routing.post("/d/{token}/settings") { saveSettings(deps) }

    routing.get("/d/{token}/confirm/{intent}") { ConfirmationPageHandler(deps).runHandler(this) }
    routing.get("/d/{token}/message/{message}") { MessagePageHandler(deps).runHandler(this) }
    routing.get("/d/{token}/publication/{nonce}/{path...}") { publicationAsset(deps) }
    routing.get("/d/{token}/asset/{name}") { asset(deps) }
    routing.post("/d/{token}/action/{id}") { ActionRouteHandler(deps).runSuspend(this) }
}

/** Applies one posted settings form and answers the page it returns; 404 when settings are not offered. */
private suspend fun RoutingContext.saveSettings(deps: DashboardRouteDependencies) {
    // Applies a posted settings form and sends back the page that apply returns. No Content-Length
    // check is made first; only the bounded read limits the body. When settings are not offered,
    // the answer is 404 before any of the body is read.
    val apply = deps.applySettings
    if (apply == null) {
        call.respondText("settings_unavailable", ContentType.Text.Plain, HttpStatusCode.NotFound)
        return
    }
    // Form bodies over 64 KiB are refused, as for actions.
    val body = call.receiveChannel().readRemaining(65_537L).readByteArray()
    if (body.size > 65_536) {
        call.respondText("request_too_large", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge)
        return
    }
    // The raw body, decoded as UTF-8, goes to apply unparsed, and its HTML result is sent with
    // 200.
    call.respondText(apply(String(body, Charsets.UTF_8)), ContentType.Text.Html, HttpStatusCode.OK)
}

/** Serves a page of a prepared publication, else one of its files; framing is always denied. */
private suspend fun RoutingContext.publicationAsset(deps: DashboardRouteDependencies) {
    // The {path...} segments are joined with "/". A single page name such as "home" is tried as a
    // publication page, while "css/site.css" fails pageNameRegex and goes straight to the file
    // lookup.
    val nonce = call.parameters["nonce"].orEmpty()
    val path = call.parameters.getAll("path")?.joinToString("/").orEmpty()
    // A page is rendered first; a path that is no page of the snapshot falls through to its files.
    val scriptNonce = call.attributes[scriptNonceKey]
    val page = if (hexTokenRegex.matches(nonce) && pageNameRegex.matches(path)) {
        deps.publicationShell(nonce, path, scriptNonce, sanitizeParams(call.request.queryParameters))
    } else {
        null
    }
    if (page != null) {
        // The page's policy uses the same nonce that the shell was rendered with.
        call.response.header("Content-Security-Policy", DashboardPage.contentSecurityPolicy(scriptNonce))
        call.respondText(page, ContentType.Text.Html, HttpStatusCode.OK)
        return
    }
    // A nonce that is not 8 to 64 lowercase hex characters gets the same 404 as an unknown file.
    val asset = if (hexTokenRegex.matches(nonce)) deps.publicationFile(nonce, path) else null
    if (asset == null) {
        call.respondText("publication_not_found", ContentType.Text.Plain, HttpStatusCode.NotFound)
        return
    }
    // The file's own policy is used when it has one, otherwise a default one. Either way,
    // frame-ancestors 'none' is appended.
    call.response.header(
        "Content-Security-Policy",
        (asset.contentSecurityPolicy
            ?: "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'") +
            "; frame-ancestors 'none'",
    )
    call.respondBytes(asset.bytes, asset.contentType, HttpStatusCode.OK)
}

/** Serves the bundled stylesheet and fonts, and the authored stylesheet when it passes the CSS check. */
private suspend fun RoutingContext.asset(deps: DashboardRouteDependencies) {
    // Serves the bundled stylesheet and fonts, plus the authored stylesheet when it passes the CSS
    // check. A rejected authored stylesheet gets the same 404 as a missing one.
    val name = call.parameters["name"].orEmpty()
    val asset = if (name == "dashboard-authored.css") {
        deps.authoredStylesheet()
            ?.takeIf { DashboardCssValidator.validate(it).accepted }
            ?.let { DashboardAsset(it.toByteArray(Charsets.UTF_8), ContentType.Text.CSS) }
    } else {
        loadStaticResource(name)
    }
    if (asset == null) {
        call.respondText("asset_not_found", ContentType.Text.Plain, HttpStatusCode.NotFound)
        return
    }
    call.respondBytes(asset.bytes, asset.contentType, HttpStatusCode.OK)
}

/**
 * Only "dashboard.css" and names listed in fontFiles can be served, so no other name ever reaches
 * the resource path. A listed font with no matching classpath resource returns null and gets a
 * 404.
 */
private fun loadStaticResource(name: String): DashboardAsset? =
    when (name) {
        "dashboard.css" -> DashboardAsset(DashboardStylesheet.loadStylesheet().toByteArray(), ContentType.Text.CSS)
        in DashboardStylesheet.fontFiles -> DashboardRenderServer::class.java.getResourceAsStream("/fonts/$name")
            ?.use { DashboardAsset(it.readBytes(), ContentType("font", "ttf")) }
        else -> null
    }
