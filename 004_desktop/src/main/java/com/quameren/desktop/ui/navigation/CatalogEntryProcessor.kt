/*
 * Imports a catalog workflow entry by passing it to the workflow manager view model, together with
 * the marketplace client and dependency installer fixed at construction.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.domain.catalog.ImportOutcome
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

internal class CatalogEntryProcessor(
    private val vm: WorkflowManagerViewModel,
    private val pythonCatalog: MarketplaceClient,
    private val dependencies: WorkflowDependencyInstaller,
) {
    /**
     * Suspends until the view model finishes and returns its ImportOutcome unchanged.
     */
    suspend operator fun invoke(entry: CatalogWorkflowEntry): ImportOutcome =
        vm.addWorkflowPackage(entry, pythonCatalog, dependencies)
}
