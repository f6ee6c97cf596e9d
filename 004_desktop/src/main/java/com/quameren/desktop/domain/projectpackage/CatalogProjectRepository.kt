/*
 * Turns the marketplace catalog into sorted project rows, each tagged with whether it can be
 * added, and fetches a project's listing JSON or package bytes through the same CatalogCache.
 * listProjects maps the cache's load result onto ListingsState, loadListing decodes a listing, and
 * downloadPackage writes a package file into cacheDir. All three run their work on Dispatchers.IO.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.CatalogProjectEntry
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.projects.CatalogProjectListing
import com.quameren.desktop.version.RequirementChecker
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Project listings from the marketplace catalog.
 */
class CatalogProjectRepository(
    private val marketplace: CatalogCache,
    private val cacheDir: File = File(AppPaths.appDir(), "catalog-cache/projects"),
    /** Installed app version, for checking [CatalogProjectEntry.minAppVersion]. */
    private val appVersion: String = ReleaseConfig.version,
) {
    /**
     * Catalog JSON may carry keys that CatalogProjectListing does not declare; ignoring them keeps
     * such extra fields from failing the decode.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
        }

    suspend fun listProjects(): ListingsState =
        withContext(Dispatchers.IO) {
            // The flag records whether the index came from a Live load or a Cached one, so Loaded
            // can report which.
            val (index, isLive) =
                when (val result = marketplace.load()) {
                    is CatalogState.Live -> result.index to true
                    is CatalogState.Cached -> result.index to false
                    CatalogState.Unavailable -> return@withContext ListingsState.Unavailable
                    CatalogState.Disabled -> return@withContext ListingsState.Disabled
                }
            val rows =
                index.projects
                    .sortedWith(ProjectNameComparator())
                    .map { entry ->
                        val availability =
                            when {
                                // Checks run in order, so an entry with no package and a too-high
                                // minAppVersion shows UNAVAILABLE rather than REQUIRES_APP_UPDATE.
                                entry.files.packageFile == null -> PackageAvailability.UNAVAILABLE
                                RequirementChecker.failureMessage(entry.minAppVersion, appVersion, "Template") != null ->
                                    PackageAvailability.REQUIRES_APP_UPDATE
                                else -> PackageAvailability.ADD
                            }
                        MarketplaceProjectListing(entry = entry, state = availability)
                    }
            ListingsState.Loaded(rows, isLive)
        }

    /** The full listing for [entry], or null when it has none or it can't be loaded. */
    suspend fun loadListing(entry: CatalogProjectEntry): CatalogProjectListing? =
        withContext(Dispatchers.IO) {
            val ref = entry.files.listing ?: return@withContext null
            val bytes = marketplace.fetchVerifiedFile(ref) ?: return@withContext null
            // Malformed or mismatched JSON yields null instead of throwing, like a missing listing
            // ref or a failed fetch.
            runCatching {
                json.decodeFromString<CatalogProjectListing>(bytes.toString(Charsets.UTF_8))
            }.getOrNull()
        }

    /**
     * Download the project package to the cache. Returns null when there is
     * no package or the download fails.
     */
    suspend fun downloadPackage(entry: CatalogProjectEntry): File? =
        withContext(Dispatchers.IO) {
            val ref = entry.files.packageFile ?: return@withContext null
            val bytes = marketplace.fetchVerifiedFile(ref) ?: return@withContext null
            cacheDir.mkdirs()
            // Every character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, so "my proj/1" gives "my_proj_1".
            val safeId = entry.projectTemplateId.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val destination = File(cacheDir, "$safeId-v${entry.latestVersion}.ipekproj")
            // Bytes are written to a hidden .part file and then moved to the final name, so a
            // partly written download never sits under that name; downloading the same version
            // again replaces the earlier file.
            val temp = File(cacheDir, ".${destination.name}.part")
            temp.writeBytes(bytes)
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            destination
        }
}
