/*
 * Validates a project package zip in layers and only then hands it out. inspectFile checks that
 * the file exists and is within the size limit, hashes the whole file, then opens it as a ZipFile
 * and runs validateArchive. validateArchive screens the raw entries, decodes and checks the
 * manifest, verifies every listed entry's SHA-256 and size, and opens each bundled worker archive
 * from a temp copy. It then checks that manifest records and archive entries cover each other in
 * both directions. openPackage and readPluginSource rerun the whole inspection and compare the
 * file digest with the preview's, so a file replaced after preview is refused.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageReader
import com.quameren.desktop.version.RequirementChecker
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManifest
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import kotlinx.serialization.json.Json

/**
 * Previews, verifies and opens project package files.
 *
 * [inspectFile] validates a package for preview: the archive's paths,
 * duplicates and sizes are checked before the manifest is read, and the
 * manifest is then checked against the archive.
 *
 * [openPackage] re-validates the file, confirms it is still the package that
 * was previewed, and hands back an open package.
 */
class ProjectPackageReader(
    private val limits: ProjectPackageLimits = ProjectPackageLimits.DEFAULT,
) {
    /**
     * Unknown manifest keys are ignored so manifests carrying extra fields still decode;
     * encodeDefaults only affects encoding done with this instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Reports every refusal as a Failure instead of throwing. The cheap checks run before any
     * bytes are read, then comes a full-file hash, then archive validation. A
     * ProjectPackageReadException thrown anywhere inside validateArchive, for example by
     * readEntryBytes or bundledArchive, keeps its own code through the first catch below.
     */
    fun inspectFile(file: File, appVersion: String): ProjectPackageReadResult {
        if (!file.isFile) {
            return failure("package_not_found", "The file was not found: ${file.name}")
        }
        // The size comes from the file system, so an oversized file is refused before it is hashed
        // or opened as a zip.
        val fileBytes = file.length()
        if (fileBytes > limits.maxPackageBytes) {
            return failure(
                "package_too_large",
                "The file is $fileBytes bytes; Brightloom imports packages up to ${limits.maxPackageBytes} bytes.",
            )
        }
        // The digest covers the raw file bytes, not the entries. It becomes packageSha256 in the
        // preview, which is the fingerprint openPackage later compares.
        val fileDigest = try {
            file.inputStream().buffered().use { PackagePathValidator.sha256AndSize(it).first }
        } catch (e: Throwable) {
            // Catching Throwable turns any I/O or other error during hashing into
            // package_unreadable.
            return failure("package_unreadable", "Brightloom could not read the file: ${e.message}")
        }
        return try {
            // use closes the ZipFile whether validateArchive returns or throws.
            ZipFile(file).use { zip -> validateArchive(file, zip, fileDigest, fileBytes, appVersion) }
        } catch (e: ProjectPackageReadException) {
            // A thrown refusal with no message still gets a reason text.
            failure(e.code, e.message ?: "The file was refused.")
        } catch (e: Exception) {
            // A corrupt zip central directory throws in several shapes.
            failure("package_unreadable", "This is not a readable project package: ${e.message}")
        }
    }

    /** [inspectFile] in the import dialog's terms. */
    fun inspect(file: File, appVersion: String): ProjectInspection =
        when (val result = inspectFile(file, appVersion)) {
            is ProjectPackageReadResult.Success -> ProjectInspection.InspectionSuccess(InspectionDetails(result.preview))
            is ProjectPackageReadResult.Failure -> ProjectInspection.LoadedProject(result.reason)
        }

    /**
     * The text of [sourcePath] in the bundled worker package [pluginId] of the inspected package,
     * read only while the file is still the one inspected; null when it has no such entry.
     */
    fun readPluginSource(details: InspectionDetails, pluginId: String, sourcePath: String, maxBytes: Long): String? {
        // openPackage re-inspects the file against the current release version and refuses it if
        // its digest differs from the preview's. use closes the opened package before the worker
        // bytes are parsed. A null from readEntryBytes means there is no such worker entry, so the
        // method returns null.
        val workerPackage = openPackage(details.file, details.expectedPackageSha256, ReleaseConfig.version).use {
            it.readEntryBytes(ProjectPackageManifest.workerFilePath(pluginId), limits.maxPackageBytes)
        } ?: return null
        // The worker archive is read as a stream from memory. The first entry whose name equals
        // sourcePath is used, and if none matches the method returns null.
        ZipInputStream(workerPackage.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == sourcePath } ?: return null
            // Reading one byte more than maxBytes lets the check tell "exactly the limit" from
            // "larger". With maxBytes 100, a 101-byte result fails require with an
            // IllegalArgumentException.
            val text = zip.readNBytes((maxBytes + 1).toInt())
            require(text.size <= maxBytes) { "$sourcePath is larger than $maxBytes bytes." }
            return text.toString(Charsets.UTF_8)
        }
    }

    /**
     * Re-validates [file] and returns the open package, provided the file is
     * still the package that was previewed ([expectedFingerprint]). The caller
     * owns the returned package and must close it.
     */
    fun openPackage(file: File, expectedFingerprint: String, appVersion: String): OpenedProjectPackage {
        // This ZipFile is the handle given to the returned package; inspectFile opens its own
        // separate ZipFile for validation. A failure to open is reported as package_not_found.
        val zip = try {
            ZipFile(file)
        } catch (e: Throwable) {
            throw ProjectPackageReadException("package_not_found", "The file can no longer be read: ${file.name}")
        }
        try {
            // The full validation runs again, and a Failure is rethrown as an exception carrying
            // the same code and reason.
            val preview = when (val result = inspectFile(file, appVersion)) {
                is ProjectPackageReadResult.Failure ->
                    throw ProjectPackageReadException(result.code, result.reason)
                is ProjectPackageReadResult.Success -> result.preview
            }
            // The fingerprint is the whole-file SHA-256 from the earlier preview, so any byte
            // change since then lands here, even when the changed file is itself valid.
            if (preview.packageSha256 != expectedFingerprint) {
                throw ProjectPackageReadException(
                    "package_changed_since_preview",
                    "This file changed since you previewed it. Open it again.",
                )
            }
            // On success the open zip belongs to the returned package. The catch below closes it
            // only when construction or validation fails.
            return OpenedProjectPackage(preview, zip, limits.maxEntryBytes)
        } catch (e: Throwable) {
            // The handle is closed before rethrowing so a refused file does not stay open.
            zip.close()
            throw e
        }
    }

    // ------------------------------------------------------------------
    // Validation proper
    // ------------------------------------------------------------------

    private fun validateArchive(
        file: File,
        zip: ZipFile,
        fileDigest: String,
        fileBytes: Long,
        appVersion: String,
    ): ProjectPackageReadResult {
        // The central directory is listed once, and the entry count is bounded before any
        // per-entry work.
        val entries = zip.entries().toList()
        if (entries.size > limits.maxEntryCount) {
            return failure(
                "package_entry_limit",
                "The file has ${entries.size} entries; the limit is ${limits.maxEntryCount}.",
            )
        }

        // Archive-level structure, before the manifest is believed.
        val seen = LinkedHashSet<String>()
        // seenFolded holds each name as mapped by toLowerRoot. Two names that map to the same form
        // are refused as a case collision even though the exact names differ.
        val seenFolded = LinkedHashSet<String>()
        // The running total uses sizes from the zip headers. The size > 0 test skips entries whose
        // size is unknown (-1).
        var expandedSoFar = 0L
        for (entry in entries) {
            val name = entry.name
            // Directory entries are checked only for a safe path, with the trailing slash removed.
            // They never enter seen, so they escape the duplicate, collision and coverage checks.
            if (entry.isDirectory) {
                // Directory markers only need a safe path.
                if (!WorkflowPackageReader.isSafeEntryPath(name.trimEnd('/'))) {
                    return failure("package_unsafe_path", "The file contains an unsafe entry path: $name")
                }
                continue
            }
            // seen keeps archive order, and later drives both the unlisted-entry check and the
            // worker scan.
            if (!seen.add(name)) {
                return failure("package_duplicate_entry", "The file lists '$name' twice.")
            }
            if (!seenFolded.add(PackagePathValidator.toLowerRoot(name))) {
                return failure(
                    "package_path_collision",
                    "The file has two entries that differ only by letter case ('$name'); " +
                        "macOS and Windows would merge them.",
                )
            }
            // The manifest itself skips the path screen.
            if (name != "manifest.json") {
                // Every file entry except manifest.json must pass findPathProblem; its code and
                // reason become the failure.
                PackagePathValidator.findPathProblem(name)?.let {
                    return failure(it.code, it.reason)
                }
            }
            // This compares the size declared in the zip header. An unknown size of -1 passes
            // here; the bytes actually read are measured during hashing below.
            if (entry.size > limits.maxEntryBytes) {
                return failure(
                    "package_too_large_expanded",
                    "Entry $name is ${entry.size} bytes; the per-entry limit is ${limits.maxEntryBytes}.",
                )
            }
            if (entry.size > 0) expandedSoFar += entry.size
            // Example: with maxListedBytes 1000, entries of 600 and 500 bytes fail on the second,
            // since the running total reaches 1100.
            if (expandedSoFar > limits.maxListedBytes) {
                return failure(
                    "package_too_large_expanded",
                    "The file expands beyond ${limits.maxListedBytes} bytes.",
                )
            }
        }

        // -- Manifest --
        val manifestEntry = zip.getEntry("manifest.json")
            ?: return failure(
                "package_manifest_missing",
                "This file has no manifest.json, so it is not a Brightloom project package.",
            )
        // readEntryBytes throws package_too_large_expanded for a manifest over maxManifestBytes,
        // and inspectFile turns that into a Failure.
        val manifestText = String(readEntryBytes(zip, manifestEntry, limits.maxManifestBytes), Charsets.UTF_8)
        val manifest = try {
            // Any decode error, including a missing required field, becomes
            // package_manifest_malformed with the decoder's message.
            json.decodeFromString(ProjectPackageManifest.serializer(), manifestText)
        } catch (e: Throwable) {
            return failure("package_manifest_malformed", "The package manifest is malformed: ${e.message}")
        }
        // The kind must be exactly "project", so other package kinds that share the zip layout are
        // refused.
        if (manifest.kind != "project") {
            return failure(
                "package_kind_mismatch",
                "This is a '${manifest.kind}' package, not a project package.",
            )
        }
        // Formats up to 2 are read and anything higher is refused. There is no lower bound here
        // apart from the handover rule below.
        if (manifest.packageFormatVersion > 2) {
            return failure(
                "package_format_newer",
                "This project package uses format v${manifest.packageFormatVersion}; " +
                    "this Brightloom reads up to v2. Update Brightloom.",
            )
        }
        // A non-null message means appVersion does not meet the manifest's minAppVersion, and that
        // message becomes the reason.
        RequirementChecker.failureMessage(
            requirement = manifest.minAppVersion,
            currentVersion = appVersion,
            subject = "This project package",
        )?.let { return failure("app_too_old", it) }

        // A handover needs package format 2.
        if (manifest.handover && manifest.packageFormatVersion < 2) {
            // This check comes after the format upper bound, so a handover passes only at exactly
            // format 2.
            return failure(
                "package_manifest_malformed",
                "Self-contained handovers require package format 2.",
            )
        }
        // A handover must bundle every worker but the catalog's, which install from the Marketplace.
        if (manifest.handover && manifest.contents.workers.any { !it.isBundled && !CatalogWorkerPolicy.isCatalogWorker(it.pluginId) }) {
            // In a handover, an unbundled worker is allowed only when CatalogWorkerPolicy reports
            // it as a catalog worker.
            return failure(
                "package_manifest_malformed",
                "A self-contained handover must include every worker build but the Marketplace's.",
            )
        }

        // Declared directories are bounded, unique, safe and under files/.
        if (manifest.directories.size > limits.maxEntryCount
            || manifest.directories.distinct().size != manifest.directories.size
        ) {
            // The directory count uses the same limit as archive entries, and duplicates are found
            // by comparing the size of the distinct list with the full size.
            return failure("package_entry_limit", "The package has too many or duplicate directories.")
        }
        for (dir in manifest.directories) {
            // Each directory is screened as the path of a file inside it. For example,
            // "files/data" is checked as "files/data/.directory", so the file-path rules also
            // apply to directories.
            PackagePathValidator.findPathProblem("$dir/.directory")?.let { return failure(it.code, it.reason) }
            // Directories are allowed only under files/; a path such as "files" with no trailing
            // segment fails this prefix test.
            if (!dir.startsWith("files/")) {
                return failure("package_unsafe_path", "An input directory must be under files/.")
            }
        }

        // -- Entry table consistency --
        val listed = LinkedHashMap<String, ProjectPackageEntry>()
        // put returns the previous value for that path, so a non-null result means the manifest
        // lists the path twice.
        for (entry in manifest.entries) {
            if (listed.put(entry.path, entry) != null) {
                return failure("package_duplicate_entry", "The manifest lists '${entry.path}' twice.")
            }
            if (entry.path == "manifest.json") {
                return failure("package_manifest_malformed", "The manifest cannot list itself.")
            }
        }
        // Every file in the archive except manifest.json must be listed. The opposite direction,
        // listed but absent, is caught per entry in the loop below.
        seen.firstOrNull { it != "manifest.json" && it !in listed }?.let {
            return failure("package_entry_unlisted", "The file contains '$it', which its manifest does not list.")
        }

        // Negative declared sizes count as zero. This total is also reported as listedEntryBytes
        // in the preview.
        val declaredExpanded = listed.values.sumOf { it.bytes.coerceAtLeast(0) }
        if (declaredExpanded > limits.maxListedBytes) {
            return failure(
                "package_too_large_expanded",
                "The file expands beyond ${limits.maxListedBytes} bytes.",
            )
        }

        // Sorting by path makes the first reported failure independent of manifest order.
        for (entry in listed.values.sortedWith(EntryPathComparator)) {
            // Manifest paths are screened again, because a listed path need not appear among the
            // archive's entries.
            PackagePathValidator.findPathProblem(entry.path)?.let {
                return failure(it.code, it.reason)
            }
            // maxBytesFor gives a per-path cap, or null when no cap beyond the general ones
            // applies to that path.
            ProjectPackageLimits.maxBytesFor(entry.path)?.let { cap ->
                if (entry.bytes > cap) {
                    return failure(
                        "package_too_large_expanded",
                        "'${entry.path}' is ${entry.bytes} bytes; Brightloom reads at most $cap bytes for it.",
                    )
                }
            }
            val zipEntry = zip.getEntry(entry.path)
            // The exact name test and the directory test make sure the entry found is the listed
            // file itself.
            if (zipEntry == null || zipEntry.name != entry.path || zipEntry.isDirectory) {
                return failure("package_entry_missing", "The file is incomplete: '${entry.path}' is missing.")
            }
            // The entry is hashed through ExpansionLimitInputStream with maxEntryBytes, so the
            // size compared below is the count of bytes actually read, not the header value.
            val (digest, size) = zip.getInputStream(zipEntry).use { input ->
                ExpansionLimitInputStream(input, limits.maxEntryBytes).use {
                    PackagePathValidator.sha256AndSize(it)
                }
            }
            // Digest and size must both match the manifest record; either mismatch is reported as
            // a corrupted file.
            if (digest != entry.sha256 || size != entry.bytes) {
                return failure(
                    "package_entry_hash_mismatch",
                    "This file is incomplete or corrupted ('${entry.path}' does not match its checksum).",
                )
            }
        }

        // Duplicate contents records are refused before the worker and coverage cross-checks that
        // rely on unique ids.
        findDuplicateRecord(manifest.contents)?.let { return it }

        // -- Cross-checks the manifest promises --

        // Each bundled worker archive is verified and its manifest checked.
        val bundledWorkers = manifest.contents.workers.filter { it.isBundled }
        // Maps each plugin id to the manifest of its bundled archive. Only archives that pass
        // every check are added.
        val embeddedWorkerManifests = mutableMapOf<String, WorkerPluginPackageManifest>()
        // The plugin id comes from the archive's file name: "workers/acme.tool.ipek" gives
        // "acme.tool". Every such name already passed the unlisted check, so getValue finds its
        // record.
        for (path in seen.filter { it.startsWith("workers/") }) {
            val pluginId = path.removePrefix("workers/").removeSuffix(".ipek")
            // Outside a handover, reserved worker ids cannot be bundled.
            if (!manifest.handover && pluginId.startsWith("run.ipek.", ignoreCase = true)) {
                return failure(
                    "package_reserved_worker",
                    "Brightloom-published workers install from the Marketplace, not from files ($pluginId).",
                )
            }
            val nested = try {
                // bundledArchive verifies and bounds the nested zip, then
                // loadWorkerManifestChecked reads its manifest and checks its version folders.
                // Refusals from either keep their code, with the worker id added to the reason.
                bundledArchive(zip, listed.getValue(path)) { nestedZip -> loadWorkerManifestChecked(path, nestedZip) }
            } catch (e: ProjectPackageReadException) {
                return failure(e.code, "The bundled worker $pluginId was refused: ${e.message}")
            }
            // null means the nested archive has no root manifest.json, or it failed to decode.
            if (nested == null) {
                return failure(
                    "package_manifest_malformed",
                    "The bundled worker $pluginId has no readable manifest.",
                )
            }
            // The id inside the nested manifest must equal the id taken from its file name.
            if (nested.workerPluginId != pluginId) {
                return failure(
                    "package_manifest_malformed",
                    "workers/$pluginId.ipek declares the id ${nested.workerPluginId}.",
                )
            }
            // These are the versions of this plugin that the project manifest records as bundled.
            val claimedVersions = bundledWorkers
                .filter { it.pluginId == pluginId }
                .map { it.version }
                .toSet()
            // Example: the nested build carries versions 1, 2 and 3, and the manifest claims 1 and
            // 3, so unclaimed is [2] and the reason names v2.
            val unclaimed = nested.versions.map { it.versionNumber }.filter { it !in claimedVersions }.distinct().sorted()
            if (unclaimed.isNotEmpty()) {
                return failure(
                    "package_manifest_malformed",
                    "The bundled worker $pluginId carries version(s) " +
                        "${unclaimed.joinToString { "v$it" }} that the package manifest does not declare.",
                )
            }
            embeddedWorkerManifests[pluginId] = nested
        }
        // This pass checks each manifest record against the archives accepted above: the reverse
        // direction of the previous loop.
        for (record in manifest.contents.workers) {
            if (record.isBundled) {
                // This repeats the reserved-prefix rule for records, which also covers a bundled
                // record whose archive is absent.
                if (!manifest.handover && record.pluginId.startsWith("run.ipek.", ignoreCase = true)) {
                    return failure(
                        "package_reserved_worker",
                        "Brightloom-published workers install from the Marketplace, not from files (${record.pluginId}).",
                    )
                }
                // A bundled record needs an archive that passed the scan above; otherwise the
                // worker is reported missing.
                val nestedManifest = embeddedWorkerManifests[record.pluginId]
                    ?: return failure(
                        "package_entry_missing",
                        "The file is incomplete: the worker ${record.pluginId} is missing.",
                    )
                // Every claimed version must be in the bundled build.
                if (nestedManifest.versions.none { it.versionNumber == record.version }) {
                    // The claimed version must be one the nested manifest carries.
                    return failure(
                        "package_entry_missing",
                        "The file is incomplete: ${record.pluginId} v${record.version} is missing.",
                    )
                }
            } else {
                // A worker that is not bundled must have a reserved id.
                if (!record.pluginId.startsWith("run.ipek.", ignoreCase = true)) {
                    // Outside a handover, the catalog-worker rule above does not apply, so here
                    // the only test is the reserved prefix on the id.
                    return failure(
                        "package_manifest_malformed",
                        "${record.pluginId} is listed as a Marketplace worker but is not a Brightloom-published id.",
                    )
                }
            }
        }
        // And the reverse: nested archives must match the manifest's worker list.
        if (embeddedWorkerManifests.keys != bundledWorkers.map { it.pluginId }.toSet()) {
            // The set of accepted archives must equal the set of bundled plugin ids, so no archive
            // or record is left unmatched.
            return failure(
                "package_manifest_malformed",
                "The bundled workers do not match the manifest's worker list.",
            )
        }

        // Each workflow record needs its workflow file among the listed entries. The listed
        // entries were already verified to exist and match their hashes.
        for (workflow in manifest.contents.workflows) {
            if (ProjectPackageManifest.workflowFilePath(workflow.slug) !in listed) {
                return failure(
                    "package_entry_missing",
                    "The file is incomplete: workflow '${workflow.name}' is missing.",
                )
            }
        }
        // A dashboard needs both its source and its authoring file; the settings file is optional.
        for (dashboard in manifest.contents.dashboards) {
            if (ProjectPackageManifest.dashboardSourcePath(dashboard.id) !in listed
                || ProjectPackageManifest.dashboardAuthoringPath(dashboard.id) !in listed
            ) {
                return failure(
                    "package_entry_missing",
                    "The file is incomplete: dashboard '${dashboard.title}' is missing.",
                )
            }
        }
        // The database snapshot is required only when the contents mark data as included.
        if (manifest.contents.data.included && "data/datastore.db" !in listed) {
            return failure("package_entry_missing", "The file is incomplete: the Project DB snapshot is missing.")
        }

        // -- Coverage in both directions --
        checkEntryCoverage(manifest.contents, listed.keys, manifest.handover)?.let { return it }

        // The README is optional and read with a 262,144-byte cap. A larger README throws, and
        // inspectFile turns that into a refusal of the whole package.
        val readme = zip.getEntry("README.md")
            ?.let { String(readEntryBytes(zip, it, 262_144L), Charsets.UTF_8) }

        // needsCatalogVerification copies the manifest's isVendorTemplate flag; the verification
        // itself is not done in this class.
        return ProjectPackageReadResult.Success(
            InspectedProjectPackage(
                file = file,
                packageSha256 = fileDigest,
                manifest = manifest,
                readme = readme,
                packageBytes = fileBytes,
                listedEntryBytes = declaredExpanded,
                bundledWorkerManifests = embeddedWorkerManifests.toMap(),
                needsCatalogVerification = manifest.isVendorTemplate,
            ),
        )
    }

    /** Reads an embedded worker package's manifest; null when it is absent or unreadable. */
    private fun readWorkerManifest(zip: ZipFile): WorkerPluginPackageManifest? {
        // getEntry alone is not trusted, so the name is compared again and directory entries are
        // rejected.
        val entry = zip.getEntry("manifest.json") ?: return null
        // The entry must be the exact root manifest and not a directory.
        if (entry.name != "manifest.json" || entry.isDirectory) return null
        // An oversized manifest throws rather than returning null, so it reaches the caller as
        // package_too_large_expanded.
        val text = readEntryBytes(zip, entry, limits.maxManifestBytes)
        return try {
            // Decoding uses ProjectPackageWriter.readerJson, not this class's json. Any decode
            // error gives null, which the caller reports as "no readable manifest".
            ProjectPackageWriter.readerJson.decodeFromString(
                WorkerPluginPackageManifest.serializer(),
                String(text, Charsets.UTF_8),
            )
        } catch (e: Throwable) {
            null
        }
    }

    /** Finds workflows, workflow ids, dashboards or worker versions the manifest lists more than once. */
    private fun findDuplicateRecord(contents: ProjectPackageContents): ProjectPackageReadResult.Failure? {
        // Slugs are compared after lowercasing, so "Sales" and "sales" count as the same workflow.
        contents.workflows.groupBy { it.slug.lowercase() }.values.firstOrNull { it.size > 1 }?.let {
            return failure(
                "package_manifest_malformed",
                "The manifest lists the workflow '${it.first().slug}' twice.",
            )
        }
        // Two records can also share an id under different slugs.
        val ids = contents.workflows.mapNotNull { record ->
            if (record.id.isNullOrBlank()) null else record.id
        }
        // Null or blank ids are dropped first, so only real ids can collide.
        ids.groupBy { it }.values.firstOrNull { it.size > 1 }?.let {
            return failure("package_manifest_malformed", "Two workflows in the manifest share the id ${it.first()}.")
        }
        // Dashboard ids are compared exactly, without case folding.
        contents.dashboards.groupBy { it.id }.values.firstOrNull { it.size > 1 }?.let {
            return failure(
                "package_manifest_malformed",
                "The manifest lists the dashboard '${it.first().id}' twice.",
            )
        }
        // The key is the pair of id and version, so one plugin with two different versions passes.
        contents.workers.groupBy { it.pluginId to it.version }.values.firstOrNull { it.size > 1 }?.let {
            return failure(
                "package_manifest_malformed",
                "The manifest lists ${it.first().pluginId} v${it.first().version} twice.",
            )
        }
        return null
    }

    /**
     * Checks that every listed path is declared by the contents (or is an
     * allowed extra) and that every required path is listed.
     */
    private fun checkEntryCoverage(
        contents: ProjectPackageContents,
        paths: Set<String>,
        handover: Boolean,
    ): ProjectPackageReadResult.Failure? {
        // The required paths are built from the contents records; each one must be present in the
        // listed entries.
        val required = LinkedHashSet<String>().apply {
            if (contents.document) add("project/document.md")
            contents.workflows.forEach {
                add(ProjectPackageManifest.workflowFilePath(it.slug))
                if (it.automation) add(ProjectPackageManifest.automationFilePath(it.slug))
            }
            // Only bundled workers need an archive path; Marketplace workers add nothing.
            contents.workers.filter { it.isBundled }.forEach {
                add(ProjectPackageManifest.workerFilePath(it.pluginId))
            }
            contents.dashboards.forEach {
                add(ProjectPackageManifest.dashboardSourcePath(it.id))
                add(ProjectPackageManifest.dashboardAuthoringPath(it.id))
            }
            if (contents.data.included) add("data/datastore.db")
        }
        // The README and dashboard settings are allowed but not required.
        val optional = LinkedHashSet<String>().apply {
            // Optional paths may appear but are never reported as missing.
            add("README.md")
            contents.dashboards.forEach { add(ProjectPackageManifest.dashboardSettingsPath(it.id)) }
        }
        // Paths are sorted so the reported path is deterministic. Anything under files/ is
        // accepted. In a handover, "history/sales/run1.json" is accepted when a workflow has the
        // slug "sales".
        val unexpected = paths.sorted().firstOrNull { path ->
            when {
                path.startsWith("files/") -> false
                // A handover may carry history under one of its workflows' slugs.
                handover && path.startsWith("history/") &&
                    path.split('/').getOrNull(1) in contents.workflows.map { it.slug } -> false
                else -> path !in required && path !in optional
            }
        }
        if (unexpected != null) {
            return failure(
                "package_entry_unexpected",
                "The file contains '$unexpected', which nothing in its manifest declares.",
            )
        }
        // After extras are ruled out, the first required path absent from the listed entries, in
        // sorted order, is reported.
        val missing = required.sorted().firstOrNull { it !in paths }
        if (missing != null) {
            return failure("package_entry_missing", "The file is incomplete: '$missing' is missing.")
        }
        return null
    }

    /** Nested archives must be exactly the build their manifest promises. */
    private fun checkWorkerVersionPaths(label: String, zip: ZipFile, manifest: WorkerPluginPackageManifest) {
        val versions = manifest.versions
        // A version number listed twice makes the list and its set differ in size.
        if (versions.map { it.versionNumber }.let { it.size != it.toSet().size }) {
            throw ProjectPackageReadException(
                "package_manifest_malformed",
                "$label lists a version twice.",
            )
        }
        for (version in versions) {
            // Example: version 3 gives the folder "versions/v3/", and each of its non-null paths
            // must start with that prefix.
            val folder = "versions/v${version.versionNumber}/"
            val ownPaths = listOfNotNull(
                version.sourcePath, version.buildGradlePath, version.jarPath, version.buildLogPath,
            )
            if (ownPaths.any { !it.startsWith(folder) }) {
                throw ProjectPackageReadException(
                    "package_manifest_malformed",
                    "$label: v${version.versionNumber} points outside its folder (${ownPaths.first { !it.startsWith(folder) }}).",
                )
            }
        }
        val folders = versions.map { "versions/v${it.versionNumber}/" }
        // Every file in the nested archive must be the root manifest, the README, or lie under a
        // declared version folder.
        val outside = zip.entries().toList()
            .filter { !it.isDirectory }
            .map { it.name }
            .firstOrNull {
                it != "manifest.json" &&
                    it != "README.md" &&
                    folders.none { folder -> it.startsWith(folder) }
            }
        if (outside != null) {
            throw ProjectPackageReadException(
                "package_entry_unexpected",
                "$label contains '$outside', which none of its versions declares.",
            )
        }
    }

    /**
     * Returns null when there is no readable manifest; layout problems throw instead.
     */
    private fun loadWorkerManifestChecked(path: String, zip: ZipFile): WorkerPluginPackageManifest? {
        val manifest = readWorkerManifest(zip) ?: return null
        checkWorkerVersionPaths(path, zip, manifest)
        return manifest
    }

    /**
     * Extracts a bundled archive to a temp file, verifies its checksum and
     * size, bounds its entry count, names, paths and expanded size, and then
     * hands the opened archive to [nested]. The temp file is always deleted.
     */
    private fun <T> bundledArchive(
        zip: ZipFile,
        entry: ProjectPackageEntry,
        nested: (ZipFile) -> T,
    ): T {
        // As in validateArchive, the entry must match the listed path exactly and must not be a
        // directory.
        val zipEntry = zip.getEntry(entry.path)
        if (zipEntry == null || zipEntry.name != entry.path || zipEntry.isDirectory) {
            throw ProjectPackageReadException("package_entry_missing", "${entry.path} is missing.")
        }
        // The nested bytes are copied to a temp file so they can be opened as a ZipFile; the
        // finally block deletes it.
        val tmp = Files.createTempFile("ipekproj-nested-", ".ipek").toFile()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            // A single pass hashes, writes and counts the bytes read through
            // ExpansionLimitInputStream, bounded by maxEntryBytes.
            zip.getInputStream(zipEntry).use { input ->
                tmp.outputStream().buffered().use { out ->
                    val limited = ExpansionLimitInputStream(input, limits.maxEntryBytes)
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val read = limited.read(buf)
                        if (read == -1) break
                        digest.update(buf, 0, read)
                        out.write(buf, 0, read)
                        bytes += read
                    }
                }
            }
            // The hex digest and the copied byte count must both equal the manifest record before
            // the copy is opened.
            if (PackagePathValidator.toHex(digest.digest()) != entry.sha256 || bytes != entry.bytes) {
                throw ProjectPackageReadException(
                    "package_entry_hash_mismatch",
                    "${entry.path} does not match its checksum.",
                )
            }
            // The nested zip is screened before the callback sees it. The callback runs while the
            // zip is open, and its result is returned after the zip is closed.
            return ZipFile(tmp).use { nestedZip ->
                val names = LinkedHashSet<String>()
                var expanded = 0L
                var count = 0
                for (nestedEntry in nestedZip.entries()) {
                    // The count is checked at each entry, so an archive with maxNestedEntries + 1
                    // entries fails on its last one.
                    count++
                    if (count > limits.maxNestedEntries) {
                        throw ProjectPackageReadException(
                            "package_entry_limit",
                            "${entry.path} has too many entries.",
                        )
                    }
                    // Unlike the outer scan, directory entries count here for duplicates.
                    if (!names.add(nestedEntry.name)) {
                        throw ProjectPackageReadException(
                            "package_duplicate_entry",
                            "${entry.path} lists '${nestedEntry.name}' twice.",
                        )
                    }
                    if (!WorkflowPackageReader.isSafeEntryPath(nestedEntry.name.trimEnd('/'))) {
                        throw ProjectPackageReadException(
                            "package_unsafe_path",
                            "${entry.path} contains an unsafe entry path.",
                        )
                    }
                    // Header sizes are summed with unknown sizes (-1) skipped, against the nested
                    // limit.
                    if (nestedEntry.size > 0) expanded += nestedEntry.size
                    if (expanded > limits.maxNestedExpandedBytes) {
                        throw ProjectPackageReadException(
                            "package_too_large_expanded",
                            "${entry.path} expands beyond ${limits.maxNestedExpandedBytes} bytes.",
                        )
                    }
                }
                nested(nestedZip)
            }
        } finally {
            // Runs on success and on every throw, including a refused checksum.
            tmp.delete()
        }
    }

    /** Reads an entry fully, refusing anything larger than [limit] bytes. */
    private fun readEntryBytes(zip: ZipFile, entry: ZipEntry, limit: Long): ByteArray {
        // The header size is checked before the entry is opened; the stream is then wrapped in
        // ExpansionLimitInputStream with the same limit.
        if (entry.size > limit) {
            throw ProjectPackageReadException(
                "package_too_large_expanded",
                "${entry.name} is larger than $limit bytes.",
            )
        }
        zip.getInputStream(entry).use { input ->
            return ExpansionLimitInputStream(input, limit).readBytes()
        }
    }

    /** Reads an optional text entry by exact [path]; null when it is absent. */
    private fun readTextEntry(path: String, zip: ZipFile, limit: Long): String? {
        // The name is compared again and directories are rejected, so only the exact entry is
        // read; otherwise the method returns null.
        val entry = zip.getEntry(path) ?: return null
        if (entry.name != path || entry.isDirectory) return null
        return String(readEntryBytes(zip, entry, limit), Charsets.UTF_8)
    }

    /**
     * Reads a text entry out of a bundled worker package inside [preview],
     * after verifying that package. Returns null when the worker or the entry
     * is absent.
     */
    fun readWorkerEntryText(
        preview: InspectedProjectPackage,
        pluginId: String,
        innerPath: String,
        maxBytes: Long,
    ): String? {
        // The worker entry comes from the preview's manifest. bundledArchive then re-checks that
        // archive's checksum against it, so a changed worker archive is refused with
        // package_entry_hash_mismatch.
        val workerEntry = preview.manifest.entries.firstOrNull {
            it.path == ProjectPackageManifest.workerFilePath(pluginId)
        } ?: return null
        return ZipFile(preview.file).use { zip ->
            bundledArchive(zip, workerEntry) { nestedZip -> readTextEntry(innerPath, nestedZip, maxBytes) }
        }
    }

    /**
     * Builds the Failure result that every refusal path returns, whether directly or through
     * inspectFile's catch.
     */
    private fun failure(code: String, reason: String) = ProjectPackageReadResult.Failure(code, reason)

    companion object
}
