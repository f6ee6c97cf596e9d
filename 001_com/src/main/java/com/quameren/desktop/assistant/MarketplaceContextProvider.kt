/*
 * Turns a cached marketplace catalog into one assistant context block. loadCatalog fills the
 * cache, and suggest reads it. Until a load succeeds, suggest emits a fixed not-loaded notice
 * instead of listings. Every summary, loaded or not, goes through the redactor before it is
 * returned.
 */
package com.quameren.desktop.assistant

import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult

/**
 * Provides the marketplace catalog as assistant context.
 *
 * Catalog descriptions are whitespace-collapsed and capped, and the whole summary is passed
 * through the redactor before it becomes a context block.
 */
class MarketplaceContextProvider(
    private val catalogLoader: suspend () -> MarketplaceListingsResult,
    private val formatter: SecretRedactor = SecretRedactor(),
) {
    @JvmField
    val sourceId: String = "marketplace"

    /**
     * Set only by loadCatalog after a successful load and read by suggest. Marked volatile so a
     * load on another thread is visible to later readers.
     */
    @Volatile private var cachedCatalog: MarketplaceListingsResult? = null

    /** Loads the catalog and caches it; a failed load keeps the previously cached catalog. */
    suspend fun loadCatalog() {
        // If the first load fails, the cache stays null, so suggest keeps returning the not-loaded
        // notice.
        runCatching { catalogLoader() }.getOrNull()?.let { cachedCatalog = it }
    }

    fun suggest(
        route: AssistantRoute,
        destination: AssistantDestination,
    ): List<ContextBlock> {
        // Routes that don't ask for marketplace context get no block at all, not even the notice.
        if ("marketplace" !in route.contextKinds) return emptyList()
        // Read once into a local, so the null check and buildSummary use the same catalog even if
        // a load replaces it in between.
        val catalog = cachedCatalog
        val summary =
            if (catalog == null) {
                "Marketplace catalog is not loaded in this session yet (offline, or not fetched). " +
                    "The user can open Library \u2192 Marketplace to load it."
            } else {
                buildSummary(catalog)
            }
        return listOf(
            ContextBlock(
                id = sourceId,
                title = "Marketplace Catalog",
                kind = "marketplace",
                content = formatter.redact(summary),
                priority = 72,
            ),
        )
    }

    /**
     * Writes workers, then workflows, then a legend of the state labels. Header counts use the
     * full lists, but entries are capped at 40 workers and 16 workflows, followed by an omitted
     * count. For example, 55 workers print 40 entries and a line saying 15 more were omitted.
     */
    private fun buildSummary(catalog: MarketplaceListingsResult): String {
        val sb = StringBuilder()
        sb.appendLine("Availability: ${catalog.availability}")
        sb.appendLine()
        sb.appendLine("Workers (${catalog.listings.size}):")
        if (catalog.listings.isEmpty()) sb.appendLine("- none")
        catalog.listings.take(40).forEach { listing ->
            val entry = listing.entry
            sb.append("- ${entry.displayName} v${entry.latestVersion} [${listing.state}]")
            listing.installedVersion?.let { sb.append(" installed=v$it") }
            if (entry.validated) sb.append(" · validated")
            sb.append(" · ${entry.category}")
            if (entry.description.isNotBlank()) {
                sb.append(" — ${summarize(entry.description)}")
            }
            sb.appendLine(" (id=${entry.pluginId})")
        }
        if (catalog.listings.size > 40) sb.appendLine("… ${catalog.listings.size - 40} more workers omitted.")
        sb.appendLine()
        sb.appendLine("Workflows — ready-made starter graphs (${catalog.workflowListings.size}):")
        if (catalog.workflowListings.isEmpty()) sb.appendLine("- none")
        catalog.workflowListings.take(16).forEach { listing ->
            val entry = listing.entry
            sb.append("- ${entry.displayName} v${entry.latestVersion} [${listing.state}]")
            if (entry.validated) sb.append(" · validated")
            sb.append(" · ${entry.category}")
            // Pluralizes by count: 1 gives "1 worker", while 0 gives "0 workers".
            sb.append(" · ${entry.workers.size} worker${if (entry.workers.size == 1) "" else "s"}")
            // The credential count appears only when it is positive, after the worker count.
            if (entry.requiredCredentialCount > 0) {
                sb.append(
                    ", ${entry.requiredCredentialCount} credential" +
                        if (entry.requiredCredentialCount == 1) "" else "s",
                )
            }
            if (entry.description.isNotBlank()) {
                sb.append(" — ${summarize(entry.description)}")
            }
            sb.appendLine(" (flowId=${entry.flowId})")
        }
        if (catalog.workflowListings.size > 16) {
            sb.appendLine("… ${catalog.workflowListings.size - 16} more workflows omitted.")
        }
        sb.appendLine()
        sb.appendLine(
            "States: GET/ADD = available to download from Library → Marketplace; INSTALLED = " +
                "already in My Workers; UPDATE = newer catalog version exists. Adding a workflow " +
                "downloads its missing workers at exact pinned versions and materializes the " +
                "graph onto the current canvas.",
        )
        return sb.toString()
    }

    /**
     * Collapses each whitespace run to one space, then caps the text at 140 characters. Longer
     * text is cut, its trailing spaces are dropped and an ellipsis is added, so the result is at
     * most 141 characters.
     */
    private fun summarize(text: String): String {
        val collapsed = text.replace(Regex("\\s+"), " ").trim()
        return if (collapsed.length <= 140) collapsed else collapsed.take(140).trimEnd() + "…"
    }

    companion object
}
