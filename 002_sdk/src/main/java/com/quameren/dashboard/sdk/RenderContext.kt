package com.quameren.dashboard.sdk

import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlinx.html.FORM
import kotlinx.html.FlowContent
import kotlinx.html.FormMethod
import kotlinx.html.HTMLTag
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.form
import kotlinx.html.hiddenInput
import kotlinx.html.span
import kotlinx.html.submitInput
import kotlinx.html.unsafe
import kotlinx.html.stream.createHTML

/**
 * Services and formatting helpers available inside one page render.
 *
 * The context exposes behavior rather than the raw database connection or a raw HTML sink. Form
 * helpers only accept action ids matching a bounded identifier pattern.
 */
abstract class RenderContext internal constructor(
    val renderedAt: Instant,
    val locale: Locale,
    val zoneId: ZoneId,
) {
    protected abstract fun executeQuery(
        label: String?,
        sql: String,
        arguments: List<Any?>,
    ): Rows

    /**
     * expectedDataRevision is null unless the form requires fresh data.
     */
    protected abstract fun issueActionToken(actionId: String, expectedDataRevision: Long?): String
    protected abstract val snapshotDataRevision: Long?

    /** Whether this render targets static publication, where action forms are emitted inert. */
    protected open val publicationTarget: Boolean get() = false
    /**
     * With the default empty set, every evidenceLink in a publication render fails the host check.
     */
    protected open val publicationExternalLinkHosts: Set<String> get() = emptySet()

    /** Resolves a page link for the active target. */
    protected open fun resolvePageUrl(page: String, parameters: Map<String, List<String>>): String {
        val encodedQuery = CollectionExecutor.encodeQuery(parameters)
        return buildString {
            append("../view/")
            append(CollectionExecutor.encodeComponent(page))
            // The '?' is added only when there is at least one encoded parameter.
            if (encodedQuery.isNotEmpty()) append('?').append(encodedQuery)
        }
    }

    /** Resolves a bundled asset for the active target. */
    protected open fun resolveAssetUrl(name: String): String =
        "../asset/" + CollectionExecutor.encodeComponent(name)

    /**
     * Truncation is turned into an exception that carries the label and row count.
     */
    private fun requireComplete(rows: Rows, label: String?): Rows {
        if (rows.truncated)
            throw DashboardQueryTruncatedException(label, rows.rowCount)
        return rows
    }

    /** Runs a query and fails if its result was truncated. */
    fun query(sql: String, vararg arguments: Any?): Rows =
        requireComplete(executeQuery(null, sql, arguments.toList()), null)

    /** Labels a query so truncation/error diagnostics identify the logical dataset. */
    fun queryNamed(label: String, sql: String, vararg arguments: Any?): Rows {
        // Labels appear in diagnostics, so a blank one is refused before the query runs.
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return requireComplete(executeQuery(label, sql, arguments.toList()), label)
    }

    /**
     * Runs a query whose result may be truncated, exposing that through [Rows.truncated].
     *
     * Prefer [query]/[queryNamed] where a partial result must not be shown.
     */
    fun queryBounded(sql: String, vararg arguments: Any?): Rows =
        executeQuery(null, sql, arguments.toList())

    /** Diagnostic-labelled variant of [queryBounded]; successful reads may still be truncated. */
    fun queryBoundedNamed(label: String, sql: String, vararg arguments: Any?): Rows {
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, arguments.toList())
    }

    /** Loads automations and recent runs together. */
    fun operationalSnapshot(
        automationLimit: Int = 50,
        recentRunLimit: Int = 50,
    ): DashboardOperationalSnapshot =
        OperationalQueries.snapshot(::executeQuery, automationLimit, recentRunLimit)

    fun automations(limit: Int = 50): List<DashboardAutomationSummary> =
        OperationalQueries.automations(::executeQuery, limit)

    fun recentRuns(limit: Int = 50): List<DashboardRunSummary> =
        OperationalQueries.recentRuns(::executeQuery, limit)

    /**
     * Selects a SQL identifier from an allowlist. Unknown user input maps to the default rather than
     * becoming part of the SQL text.
     */
    fun orderBy(key: String?, allowed: Map<String, String>, defaultKey: String): String {
        // The default key is checked even when the given key matches, so getValue below cannot
        // fail.
        require(defaultKey in allowed) { "The default ORDER BY key must be allowlisted" }
        return allowed[key] ?: allowed.getValue(defaultKey)
    }

    fun orderDirection(direction: SortDirection): String = direction.sql

    /** Builds an encoded dashboard page link with single-valued parameters. */
    fun link(page: String, parameters: Map<String, String> = emptyMap()): String =
        link(DashboardRouteState(page, parameters.mapValues { listOf(it.value) }))

    /** Builds an encoded link to a page after bounding the number and size of its parameters. */
    fun link(state: DashboardRouteState): String {
        // At most 100 parameter keys are allowed, and each key and each value may hold up to 2000
        // characters.
        if (state.parameters.size > MAX_LINK_PARAMETERS ||
            state.parameters.any { (key, values) ->
                key.length > MAX_LINK_PARAMETER_CHARS ||
                    values.any { it.length > MAX_LINK_PARAMETER_CHARS }
            }
        ) throw IllegalArgumentException("Dashboard link parameters are too large")
        return resolvePageUrl(state.page, state.parameters)
    }

    /** Builds a URL to a named asset; the name must be a single bounded path segment. */
    fun asset(name: String): String {
        // Path separators are rejected so the name stays a single segment under the asset path.
        if (name.isBlank() || name.length > 200 || name.contains('/') || name.contains('\\'))
            throw IllegalArgumentException("Asset names are bounded single path segments")
        return resolveAssetUrl(name)
    }

    /**
     * Creates a bounded browser list from query rows.
     *
     * The [ViewState] carries the list parameters from the current route; a blank page falls back to
     * the default page.
     */
    fun collection(
        id: String,
        state: ViewState,
        rows: Rows,
        rowId: CollectionField.Text,
        sorts: List<CollectionSort>,
        defaultSort: String,
        search: List<CollectionField.Text> = emptyList(),
        variants: List<CollectionVariant> = emptyList(),
        metrics: List<CollectionVariantMetric> = emptyList(),
        filters: List<CollectionFilter> = emptyList(),
        membership: List<CollectionMembership> = emptyList(),
        pageSize: Int = 50,
        maxRows: Int = 2_000,
    ): Collection {
        val spec = CollectionSpec(
            id, rowId, search, variants, metrics, filters, sorts, defaultSort, pageSize, maxRows,
            membership
        )
        // A blank page in the view state falls back to "overview" and must then match the page id
        // pattern.
        val currentPage = state.page.ifBlank { DEFAULT_PAGE }
        require(PublicationRules.PAGE_ID.matches(currentPage)) {
            "A collection needs a valid page id in its view state"
        }
        return Collection(
            host = collectionHost,
            spec = spec,
            page = currentPage,
            rows = CollectionExecutor.rows(spec, rows),
            selection = CollectionExecutor.selection(spec, state)
        )
    }

    /**
     * Collection links go through link(), so they get the same parameter bounds as page links.
     */
    private val collectionHost = object : CollectionHost {
        override val publication: Boolean get() = this@RenderContext.publicationTarget
        override fun pageUrl(page: String, parameters: Map<String, List<String>>): String =
            link(DashboardRouteState(page, parameters))
    }

    /** A failing panel renders a placeholder in place of itself instead of aborting the page. */
    fun FlowContent.panel(id: String, block: FlowContent.() -> Unit) {
        require(id.isNotBlank()) { "A panel id cannot be blank" }
        // Both branches yield a finished string, and only that string reaches the outer tree, so
        // the page gets either the whole panel or the whole placeholder.
        val html = try {
            // Render the panel into its own String buffer, then expose it as unsafe markup in the
            // outer tree, so a failure leaves nothing half-written in the page.
            createHTML(false, false).div("panel") {
                attributes["data-panel"] = id
                block()
            }
        } catch (error: Throwable) {
            // Fatal JVM errors are rethrown so they still stop the render; every other failure,
            // including unchecked exceptions from the panel body, becomes a placeholder.
            if (error is VirtualMachineError || error is ThreadDeath || error is LinkageError) throw error
            // Show the failure's message, or its class name when there is no message.
            val safeDetail = error.message?.take(240) ?: error::class.simpleName.orEmpty()
            createHTML(false, false).div("panel missing") {
                attributes["data-panel"] = id
                div("eyebrow") { +"Panel unavailable" }
                div("dim") { +safeDetail }
            }
        }
        (this as HTMLTag).unsafe { +html }
    }

    /**
     * Emits a form posting to [actionId] with an action token and, when [requiresFreshData] is set,
     * the snapshot data revision. Static publication emits the form inert instead.
     */
    fun FlowContent.form(
        actionId: String,
        requiresFreshData: Boolean = false,
        classes: String = "stack",
        block: FORM.() -> Unit,
    ) {
        // The id is checked before any markup is emitted, so a bad id never produces a partial
        // form.
        require(actionId.matches(ACTION_ID)) { "An action id must contain 1-100 letters, digits, dashes, or underscores" }
        // Published output has no action URL, method or token. The action id is kept only in a
        // data attribute.
        if (publicationTarget) {
            form(classes = classes) {
                attributes[INERT_ACTION_ATTRIBUTE] = actionId
                block()
            }
            return
        }
        form(
            action = "../action/" + CollectionExecutor.encodeComponent(actionId),
            method = FormMethod.post,
            classes = classes,
        ) {
            // The revision is settled before the token is issued, so the token is bound to the
            // same revision that is sent in the hidden field.
            val expectedRevision = when {
                requiresFreshData -> snapshotDataRevision
                    ?: throw IllegalStateException("A data-fresh action requires a datastore snapshot revision")
                else -> null
            }
            hiddenInput(name = ACTION_TOKEN_FIELD) { value = issueActionToken(actionId, expectedRevision) }
            // The revision field is emitted only for data-fresh actions.
            expectedRevision?.let {
                hiddenInput(name = DATA_REVISION_FIELD) { value = it.toString() }
            }
            block()
        }
    }

    /** Emits an action form that submits [url] under [actionId], labelled [label]. */
    fun FlowContent.externalLink(actionId: String, url: String, label: String) {
        // Plain action form without a data revision; the URL is submitted as a form field.
        form(actionId) {
            hiddenInput(name = "url") { value = url }
            submitInput(classes = "action") { value = label }
        }
    }

    /**
     * Renders a validated absolute HTTPS URL as an explicit user action.
     *
     * Outside publication this emits an external-action POST form like [externalLink]. Static
     * publication instead emits a native anchor to the canonical URL, only for hosts declared in
     * [publicationExternalLinkHosts], with `noopener noreferrer`.
     */
    fun FlowContent.evidenceLink(
        url: String,
        label: String,
        classes: String = "link",
    ) {
        // Surrounding whitespace is trimmed before parsing, and a parse failure is rethrown as
        // IllegalArgumentException.
        val parsed = runCatching { URI(url.trim()) }.getOrNull()
            ?: throw IllegalArgumentException("Evidence link is not a valid URL")
        // The scheme check ignores case. A URI without a server-based authority has a null host
        // and is rejected, and any user-info part counts as credentials.
        val absoluteHttps = parsed.scheme.equals("https", ignoreCase = true) &&
            !parsed.host.isNullOrBlank() && parsed.userInfo == null
        require(absoluteHttps) { "Evidence links must be absolute HTTPS URLs without credentials" }

        if (!publicationTarget) {
            form(OPEN_EXTERNAL_ACTION_ID, classes = "inline") {
                // The parsed, trimmed form is submitted, not the raw argument.
                hiddenInput(name = "url") { value = parsed.toString() }
                submitInput(classes = classes) { value = label }
            }
            return
        }

        // The host is lowercased and trailing dots are removed, so "Example.COM." matches
        // "example.com". Declared hosts must be lowercase without a trailing dot to match.
        val host = parsed.host.lowercase(Locale.ROOT).trimEnd('.')
        require(host in publicationExternalLinkHosts) {
            "Evidence link host '$host' is not declared in the dashboard's publication externalLinkHosts"
        }
        a(href = parsed.toString(), classes = classes) {
            // The link opens in a new tab, and rel keeps the opened page from reaching this window
            // or seeing the referrer.
            attributes["target"] = "_blank"
            attributes["rel"] = "noopener noreferrer"
            +label
        }
    }

    fun money(minorUnits: Long?, currencyCode: String): String {
        if (minorUnits == null) return MISSING_VALUE
        // An unknown currency code makes Currency.getInstance throw IllegalArgumentException.
        val currency = Currency.getInstance(currencyCode.uppercase(Locale.ROOT))
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = currency
        // Minor units are shifted by the currency's default fraction digits, so 12345 with USD (2
        // digits) formats 123.45. A currency reporting -1 digits is treated as having 0, so the
        // amount is unchanged.
        val scale = currency.defaultFractionDigits.coerceAtLeast(0)
        return format.format(BigDecimal.valueOf(minorUnits).movePointLeft(scale))
    }

    fun pct(ratio: Number?, fractionDigits: Int = 1): String {
        if (ratio == null) return MISSING_VALUE
        require(fractionDigits in 0..6) { "Percent precision must be between 0 and 6" }
        // The percent format multiplies by 100, so a ratio of 0.125 with 1 digit renders as 12.5%
        // in the locale's style.
        val format = NumberFormat.getPercentInstance(locale)
        format.minimumFractionDigits = fractionDigits
        format.maximumFractionDigits = fractionDigits
        return format.format(ratio)
    }

    fun duration(value: Duration?): String {
        if (value == null) return MISSING_VALUE
        val negative = value.isNegative
        val absolute = value.abs()
        // Sub-second parts are dropped, so 0.5s renders as "0s".
        val seconds = absolute.seconds
        val hours = seconds / 3_600
        val minutes = (seconds % 3_600) / 60
        val remainder = seconds % 60
        // Only the two largest units are shown: 3725s gives "1h 2m" and 90s gives "1m 30s".
        val text = when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${remainder}s"
            else -> "${remainder}s"
        }
        // Negative durations get a minus sign (U+2212) in front of the magnitude.
        return (if (negative) "−" else "") + text
    }

    fun instant(value: Instant?): String {
        if (value == null) return MISSING_VALUE
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(zoneId)
            .format(value)
    }

    /** Builds render metadata; without an explicit freshness, known data counts as fresh. */
    fun dataAsOf(value: Instant?, freshness: FreshnessStatus? = null): RenderMetadata {
        val captured = if (value == null) DataAsOf.Unknown else DataAsOf.Known(value)
        // An explicit freshness always wins. Otherwise a known timestamp means FRESH and a missing
        // one means UNKNOWN.
        val status = freshness ?: if (value == null) FreshnessStatus.UNKNOWN else FreshnessStatus.FRESH
        return RenderMetadata(
            renderedAt = renderedAt,
            dataAsOf = captured,
            freshness = status,
        )
    }

    /** A plain read link to another dashboard page. */
    fun FlowContent.pageLink(
        page: String,
        label: String,
        parameters: Map<String, String> = emptyMap(),
    ) {
        a(href = link(page, parameters), classes = "link") { +label }
    }

    fun FlowContent.missingValue() {
        span(classes = "dim") { +MISSING_VALUE }
    }

    companion object {
        const val MISSING_VALUE = "—"
        const val ACTION_TOKEN_FIELD = "_ipek_action_token"
        const val DATA_REVISION_FIELD = "_ipek_data_revision"
        const val INERT_ACTION_ATTRIBUTE = "data-ipek-inert-action"
        const val DEFAULT_PAGE = "overview"
        private const val MAX_LINK_PARAMETERS = 100
        private const val MAX_LINK_PARAMETER_CHARS = 2_000
        /**
         * matches() requires the whole id to fit the pattern.
         */
        private val ACTION_ID = Regex("[A-Za-z0-9_-]{1,100}")
        const val OPEN_EXTERNAL_ACTION_ID = "ipek-open-external"
    }
}
