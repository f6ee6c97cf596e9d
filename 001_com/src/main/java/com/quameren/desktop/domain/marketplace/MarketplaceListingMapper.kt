/*
 * Turns catalog entries into listings that carry a display state. Worker states depend on the
 * installed version, an SDK range and the app version. Project and workflow states depend only on
 * the app version and whether a package file exists. All three mappers check the app version
 * through requiresAppUpdate.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogProjectEntry
import com.quameren.desktop.data.marketplace.CatalogWorkerEntry
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing
import com.quameren.desktop.domain.projectpackage.PackageAvailability
import com.quameren.desktop.version.RequirementChecker
import com.quameren.desktop.version.RequirementResult

object MarketplaceListingMapper {
    fun toWorkerListings(
        workers: List<CatalogWorkerEntry>,
        installedVersions: Map<String, Int>,
        sdkMax: Int,
        appVersion: String,
        sdkMin: Int,
    ): List<MarketplaceListing> {
        return workers.map { entry ->
            val current = installedVersions[entry.pluginId]
            // A worker with no SDK major counts as compatible. Otherwise the range is inclusive,
            // so with sdkMin 2 and sdkMax 4 a major of 4 passes and 5 fails.
            val sdkCompatible = entry.sdkMajor?.let { it in sdkMin..sdkMax } ?: true
            // A missing minAppVersion also counts as compatible.
            val appCompatible = entry.minAppVersion?.let { !requiresAppUpdate(appVersion, it) } ?: true
            val installStatus = when {
                // Branch order matters here. An installed worker shows UPDATE only when both
                // checks pass and the catalog is newer, for example installed 3 and latest 5. An
                // installed worker that fails either check stays INSTALLED rather than becoming
                // incompatible.
                current != null && sdkCompatible && appCompatible && entry.latestVersion > current -> InstallStatus.UPDATE
                current != null -> InstallStatus.INSTALLED
                sdkCompatible && appCompatible -> InstallStatus.GET
                // When both checks fail, the SDK state is reported ahead of the app-update state.
                !sdkCompatible -> InstallStatus.INCOMPATIBLE_SDK
                else -> InstallStatus.REQUIRES_APP_UPDATE
            }
            MarketplaceListing(entry = entry, state = installStatus, installedVersion = current)
        }
    }

    fun toProjectListings(
        projects: List<CatalogProjectEntry>,
        appVersion: String,
    ): List<MarketplaceProjectListing> {
        return projects.map { project ->
            val availability = when {
                // A null minAppVersion makes let yield null, which is not true, so the item falls
                // through. The update check runs before the package-file check.
                project.minAppVersion?.let { requiresAppUpdate(appVersion, it) } == true -> PackageAvailability.REQUIRES_APP_UPDATE
                project.files.packageFile == null -> PackageAvailability.UNAVAILABLE
                else -> PackageAvailability.ADD
            }
            MarketplaceProjectListing(entry = project, state = availability)
        }
    }

    /**
     * Maps workflow catalog entries to listings.
     */
    fun toWorkflowListings(
        workflows: List<CatalogWorkflowEntry>,
        appVersion: String,
    ): List<MarketplaceWorkflowListing> {
        return workflows.map { entry ->
            val availability = when {
                entry.minAppVersion?.let { requiresAppUpdate(appVersion, it) } == true -> AddAvailability.REQUIRES_APP_UPDATE
                entry.files.packageFile == null -> AddAvailability.UNAVAILABLE
                else -> AddAvailability.ADD
            }
            MarketplaceWorkflowListing(entry = entry, state = availability)
        }
    }

    fun requiresAppUpdate(currentVersion: String, minVersion: String): Boolean {
        // The minimum goes first and the current version second, and any result other than
        // Refused means no update is needed.
        return RequirementChecker.evaluate(minVersion, currentVersion, "This item") is RequirementResult.Refused
    }
}
