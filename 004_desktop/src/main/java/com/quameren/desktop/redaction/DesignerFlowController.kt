package com.quameren.desktop.redaction

import com.quameren.desktop.assistant.MarketplaceContextProvider
import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult

/**
 * The marketplace context provider as the Koin module and the MCP context service name it:
 * [provide] loads the catalog through [catalog], and the "marketplace" kind then reads the last
 * loaded catalog.
 */
class DesignerFlowController(
    catalog: suspend () -> MarketplaceListingsResult,
) : ContextProvider {
    private val marketplace = MarketplaceContextProvider(catalogLoader = catalog)

    override val providerId: String = marketplace.sourceId

    suspend fun provide() = marketplace.loadCatalog()

    override fun buildBlocks(request: CheckpointSummary, toolContext: ToolCallContext): List<ContextBlock> =
        marketplace.suggest(request, toolContext)
}
