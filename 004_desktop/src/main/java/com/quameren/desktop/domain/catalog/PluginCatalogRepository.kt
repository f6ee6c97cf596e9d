/*
 * Builds the marketplace listing snapshot by merging the catalog index from the cache with
 * installed worker packages whose origin is the catalog, and fetches per-worker and per-workflow
 * detail files on demand. loadSnapshot turns the cache state into an availability state and adds
 * installed catalog packages the index lacks as synthesized entries. It also passes along the
 * highest built version of each installed plugin. loadListing and loadWorkflow fetch verified
 * files through the same cache, decode JSON leniently, and memoize their results in concurrent
 * maps. A failed fetch or decode returns null and stores nothing.
 */
package com.quameren.desktop.domain.catalog

import com.quameren.desktop.data.marketplace.CatalogListing
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.CatalogWorkerEntry
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.workflows.CatalogWorkflowListing
import com.quameren.desktop.domain.marketplace.AvailabilityState
import com.quameren.desktop.domain.marketplace.MarketplaceListingDetail
import com.quameren.desktop.domain.marketplace.MarketplaceListingMapper
import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListingDetail
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManifest
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

class PluginCatalogRepository(
    private val catalogSource: CatalogCache,
    private val packageManager: WorkerPluginPackageManager,
    private val apiVersion: Int,
    private val language: String,
    private val appVersionCode: Int,
) {
    /**
     * Lets listing JSON with fields the serializers do not declare still decode instead of
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keys embed id, version and file hashes, so a new version or hash gets a new entry; entries
     * are never removed.
     */
    private val listingCache = ConcurrentHashMap<String, MarketplaceListingDetail>()
    private val workflowCache = ConcurrentHashMap<String, MarketplaceWorkflowListingDetail>()

    suspend fun loadSnapshot(): MarketplaceListingsResult {
        // Only Live and Cached carry an index; Unavailable and Disabled give null, so workers,
        // workflows and projects all fall back to empty lists.
        val (index, origin) = when (val result = catalogSource.load()) {
            is CatalogState.Live -> result.index to AvailabilityState.LIVE
            is CatalogState.Cached -> result.index to AvailabilityState.CACHED
            CatalogState.Unavailable -> null to AvailabilityState.UNAVAILABLE
            CatalogState.Disabled -> null to AvailabilityState.DISABLED
        }

        val catalogWorkers = index?.workers.orEmpty()
        // Index ids are used as given, while installed manifest ids are canonicalized before the
        // membership test below.
        val catalogIds = catalogWorkers.mapTo(LinkedHashSet()) { it.pluginId }
        // Installed catalog packages that the index does not list
        val bridged = listCatalogManifests()
            .filterNot { manifest -> WorkerIdResolver.canonicalPluginId(manifest.workerPluginId) in catalogIds }
            .map(::toWorkerEntry)
        // Index entries keep their order and come first; bridged packages follow.
        val allWorkers = catalogWorkers + bridged
        val latestVersions = latestVersionsByWorker()

        return MarketplaceListingsResult(
            listings = MarketplaceListingMapper.toWorkerListings(allWorkers, latestVersions, apiVersion, language, appVersionCode),
            availability = origin,
            workflowListings = MarketplaceListingMapper.toWorkflowListings(index?.workflows.orEmpty(), language),
            projectListings = MarketplaceListingMapper.toProjectListings(index?.projects.orEmpty(), language),
        )
    }

    // Listing and source file of a worker, cached by version and file hashes.
    suspend fun loadListing(entry: CatalogWorkerEntry): MarketplaceListingDetail? {
        // A missing reference prints as "null", e.g. "ab12:null" when only the listing exists,
        // which still keys distinctly.
        val sha = "${entry.files.listing?.sha256}:${entry.files.source?.sha256}"
        if (entry.files.listing == null && entry.files.source == null) return null

        val name = "${entry.pluginId}@v${entry.latestVersion}:$sha"
        listingCache[name]?.let { return it }

        val manifest = entry.files.listing
            ?.let { reference -> catalogSource.fetchVerifiedFile(reference) }
            ?.decodeToString()
            ?.let { body -> runCatching { json.decodeFromString(CatalogListing.serializer(), body) }.getOrNull() }

        val reference = entry.files.source
            ?.let { ref -> catalogSource.fetchVerifiedFile(ref)?.decodeToString() }

        // One part alone is enough; a detail with a null listing or null source is still cached.
        if (manifest == null && reference == null) return null
        return MarketplaceListingDetail(manifest, reference).also { listingCache[name] = it }
    }

    suspend fun loadWorkflow(entry: CatalogWorkflowEntry): MarketplaceWorkflowListingDetail? {
        val reference = entry.files.listing ?: return null
        val name = "${entry.flowId}@v${entry.latestVersion}:${reference.sha256}"
        workflowCache[name]?.let { return it }
        // Returning here skips the cache, so a later call retries the fetch.
        val bytes = catalogSource.fetchVerifiedFile(reference) ?: return null
        val listing = runCatching {
            json.decodeFromString(CatalogWorkflowListing.serializer(), bytes.decodeToString())
        }.getOrNull() ?: return null
        return MarketplaceWorkflowListingDetail(listing).also { workflowCache[name] = it }
    }

    /**
     * listPackages is also called by latestVersionsByWorker, so one snapshot reads the package
     * list twice.
     */
    private suspend fun listCatalogManifests(): List<WorkerPluginPackageManifest> =
        packageManager.listPackages()
            .map { it.manifest }
            .filter { manifest -> packageManager.originOf(manifest.workerPluginId) == WorkerOrigin.CATALOG }

    /**
     * Marks the entry validated and picks the highest BUILT version, falling back to
     * manifest.latestVersion when none is built; the positional null fills the parameter that
     * follows latestVersion.
     */
    private fun toWorkerEntry(manifest: WorkerPluginPackageManifest): CatalogWorkerEntry = CatalogWorkerEntry(
        pluginId = WorkerIdResolver.canonicalPluginId(manifest.workerPluginId),
        displayName = manifest.displayName,
        description = manifest.description,
        category = manifest.category,
        tags = manifest.tags,
        icon = manifest.icon,
        color = manifest.color,
        publisher = manifest.publisher,
        validated = true,
        license = manifest.license,
        latestVersion = manifest.versions
            .filter { it.status == WorkerPluginVersionStatus.BUILT }
            .maxOfOrNull { it.versionNumber }
            ?: manifest.latestVersion,
        null,
        minAppVersion = manifest.minAppVersion,
    )

    /**
     * Covers every installed package, not only those of catalog origin, keyed by canonical id.
     */
    private suspend fun latestVersionsByWorker(): Map<String, Int> {
        val versions = LinkedHashMap<String, Int>()
        for (indexedPackage in packageManager.listPackages()) {
            val pluginId = WorkerIdResolver.canonicalPluginId(indexedPackage.manifest.workerPluginId)
            val latest = indexedPackage.manifest.versions
                .filter { it.status == WorkerPluginVersionStatus.BUILT }
                .maxOfOrNull { it.versionNumber }
            // Packages without a BUILT version add nothing; two packages sharing a canonical id
            // with built versions 3 and 5 leave 5.
            if (latest != null) versions[pluginId] = maxOf(versions[pluginId] ?: 0, latest)
        }
        return versions
    }
}
