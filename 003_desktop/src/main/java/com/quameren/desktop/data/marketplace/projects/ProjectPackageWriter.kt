/*
 * Builds a project package zip from a draft. Readme, document, workflow JSON, dashboard files,
 * input files and a data snapshot are gathered into a path-sorted map of entry sources, and each
 * kept worker library is re-packed into a temporary build directory and added as one more entry.
 * Entries are streamed into a hidden part file beside the target while their SHA-256 and
 * uncompressed size are recorded. The manifest goes in last, carrying those records and the
 * bundled workers' fingerprints, and the reader must accept the part file before it is moved over
 * the target. Sizes are checked from advertised lengths first, again while bytes are copied, and
 * finally against the finished file.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManifest
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import kotlinx.serialization.json.Json
import java.io.File
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.SortedMap
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * A null outputDirectory stages worker archives beside the target; packageLimits supplies every
 * cap checked here and is also handed to the reader.
 */
class ProjectPackageWriter(
    private val outputDirectory: File? = null,
    private val packageLimits: ProjectPackageLimits =
        ProjectPackageLimits.DEFAULT,
) {

    /**
     * Used for workflow JSON and the project manifest; encodeDefaults writes default-valued fields
     * too, so the manifest lists every field.
     */
    private val jsonValue: Json = Json {
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * Writes the draft as a project package to [target]. Entries that already
     * exist on disk are streamed, not read into memory, and the finished
     * package is checked by the reader before it replaces the target.
     */
    fun write(
        draft: ProjectPackageDraft,
        target: File,
    ): ProjectPackageWriteResult {
        // Checked before anything is created on disk, so a wrong kind leaves no temporary files.
        require(draft.manifest.kind == "project") {
            "manifest.kind must be 'project'"
        }

        // A sorted map gives zip entries, and the manifest's entries list, in path order whatever
        // order the draft supplied them in.
        val entries = sortedMapOf<String, PackageEntrySource>()
        draft.readme?.let { text ->
            addEntry(entries, "README.md", text.toEntrySource())
        }

        draft.document?.let { text ->
            addEntry(entries, PROJECT_DOCUMENT_PATH, text.toEntrySource())
        }
        // Each workflow yields a JSON entry plus an optional automation entry at slug-derived
        // paths, so two slugs equal apart from case fail in addEntry.
        for (workflow in draft.workflows) {
            addEntry(
                entries,
                ProjectPackageManifest.workflowFilePath(workflow.slug),
                jsonValue
                    .encodeToString(PortableWorkflow.serializer(), workflow.workflow)
                    .toEntrySource(),
            )
            workflow.automationJson?.let { automation ->
                addEntry(
                    entries,
                    ProjectPackageManifest.automationFilePath(workflow.slug),
                    automation.toEntrySource(),
                )
            }
        }
        // Source and authoring JSON are required for every dashboard; only the settings entry is
        // optional.
        for (worker in draft.dashboards) {
            addEntry(
                entries,
                ProjectPackageManifest.dashboardSourcePath(worker.id),
                worker.source.toEntrySource(),
            )
            addEntry(
                entries,
                ProjectPackageManifest.dashboardAuthoringPath(worker.id),
                worker.authoringJson.toEntrySource(),
            )
            worker.settingsJson?.let { settings ->
                addEntry(
                    entries,
                    ProjectPackageManifest.dashboardSettingsPath(worker.id),
                    settings.toEntrySource(),
                )
            }
        }
        for (file in draft.files) {
            // && binds tighter than ||, so this reads: under files/, or under history/ when the
            // manifest is a handover.
            require(
                file.packagePath.startsWith("files/") ||
                    draft.manifest.handover &&
                    file.packagePath.startsWith("history/"),
            ) { "Project files must be inputs or run history: ${file.packagePath}" }
            // Disk sources are not read here; their length is taken at the size checks and their
            // bytes when streamed.
            addEntry(
                entries,
                file.packagePath,
                PackageEntrySource.Disk(file.source),
            )
        }
        // The .db extension makes this entry use the fastest compression level.
        draft.dataSnapshot?.let { database ->
            addEntry(
                entries,
                "data/datastore.db",
                PackageEntrySource.Disk(database),
            )
        }
        // The manifest and each kept version's worker package add one entry each.
        val entryCount = entries.size + draft.workers.size + 1
        // Example: 4 mapped entries and 2 kept workers count as 7. The check runs before any
        // temporary directory exists.
        if (entryCount > packageLimits.maxEntryCount) {
            throw ProjectPackageWriteException(
                code = "package_entry_limit",
                message = "The export has %,d files; a project package holds at most %,d. Leave out some input files.".format(
                    entryCount, packageLimits.maxEntryCount,
                ),
            )
        }

        // Kept worker packages are staged beside the target unless an output
        // directory is given.
        val temporaryDirectory = (outputDirectory
            ?: target.absoluteFile.parentFile).apply { mkdirs() }
        // A uniquely named directory, so concurrent exports into the same directory do not
        // overwrite each other's archives.
        val buildDirectory = Files.createTempDirectory(
            temporaryDirectory.toPath(),
            ".ipekproj-",
        ).toFile()
        // Keyed by plugin id and version number because one plugin can keep several versions.
        val keptVersionJarSha256 = HashMap<Pair<String, Int>, String>()
        try {
            // Each kept worker is rebuilt into the build directory and bundled as one entry.
            for (keptVersion in draft.workers) {
                val archive = File(buildDirectory, "${keptVersion.pluginId}.ipek")
                val fingerprints = writeKeptVersions(keptVersion, archive)
                for ((versionNumber, jarSha256) in fingerprints) {
                    keptVersionJarSha256[keptVersion.pluginId to versionNumber] = jarSha256
                }
                // These entries were already counted in entryCount, one per worker.
                addEntry(
                    entries,
                    ProjectPackageManifest.workerFilePath(keptVersion.pluginId),
                    PackageEntrySource.Disk(archive),
                )
            }

            // Advertised lengths are checked up front so an oversized export fails before the part
            // file is created.
            for ((name, source) in entries) {
                checkEntrySize(name, source.length)
            }
            // Example: entries of 10, 20 and 30 bytes advertise 60, compared with maxListedBytes;
            // the manifest is added to the total later.
            val advertisedBytes = entries.values.fold(0L) { sum, source -> sum + source.length }
            if (advertisedBytes > packageLimits.maxListedBytes) {
                throw sizeLimitError(advertisedBytes)
            }

            val outputParent = target.absoluteFile.parentFile
            outputParent?.mkdirs()
            // Same directory as the target: the final move never crosses a volume.
            val part = File(
                target.absoluteFile.parentFile,
                ".${target.name}.${UUID.randomUUID()}.part",
            )
            // Any failure from here on removes the part file in the finally block; on success the
            // move has already taken it away.
            try {
                val written = ArrayList<ProjectPackageEntry>(entries.size)
                var totalBytes = 0L
                // Bundled workers in the manifest take the fingerprints of their
                // kept versions.
                val manifest = Files.newOutputStream(
                    part.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                ).buffered().use { fileOutput ->
                    ZipOutputStream(fileOutput).use { output ->
                        for ((name, source) in entries) {
                            // Each source is opened and closed per entry, and a Disk source whose
                            // file has vanished fails here.
                            source.open().use { input ->
                                val (sha256, size) = output.writeEntry(
                                    name = name,
                                    input = input,
                                    // Already-compressed formats get the fastest level.
                                    level = compressionLevel(name),
                                    maxEntryBytes = minOf(
                                        packageLimits.maxEntryBytes,
                                        ProjectPackageLimits.maxBytesFor(name) ?: Long.MAX_VALUE,
                                    ),
                                    budget = packageLimits.maxListedBytes - totalBytes,
                                )
                                totalBytes += size
                                written += ProjectPackageEntry(
                                    path = name,
                                    sha256 = sha256,
                                    bytes = size,
                                )
                            }
                        }
                        // The entries list holds the hashes and sizes actually written, not the
                        // lengths advertised earlier.
                        val manifest = draft.manifest.copy(
                            contents = draft.manifest.contents.copy(
                                workers = draft.manifest.contents.workers.map { worker ->
                                    if (!worker.isBundled) {
                                        worker
                                    } else {
                                        // The key is the manifest's own version, so a bundled
                                        // worker whose version was not re-packed keeps its
                                        // existing hash.
                                        worker.copy(
                                            contentHash = keptVersionJarSha256[worker.pluginId to worker.version]
                                                ?: worker.contentHash,
                                        )
                                    }
                                },
                            ),
                            entries = written.toList(),
                        )
                        val manifestBytes = jsonValue
                            .encodeToString(ProjectPackageManifest.serializer(), manifest)
                            .toByteArray(Charsets.UTF_8)
                        // The manifest's size is known only after every entry is written, so it
                        // gets its own cap here.
                        if (manifestBytes.size > packageLimits.maxManifestBytes) {
                            throw ProjectPackageWriteException(
                                code = "package_too_large_expanded",
                                message = "The export lists too many files for one package (its manifest is %,d bytes; the limit is %,d). Leave out some input files.".format(
                                    manifestBytes.size, packageLimits.maxManifestBytes,
                                ),
                            )
                        }
                        // The listed-bytes limit covers the manifest as well as the entries.
                        if (totalBytes + manifestBytes.size > packageLimits.maxListedBytes) {
                            throw sizeLimitError(totalBytes + manifestBytes.size)
                        }
                        // Written last and without caps; its own bytes do not appear in its
                        // entries list.
                        output.writeEntry(
                            name = "manifest.json",
                            input = manifestBytes.inputStream(),
                            level = Deflater.DEFAULT_COMPRESSION,
                        )
                        manifest
                    }
                }

                // The finished file must stay within the size Ipek opens.
                if (part.length() > packageLimits.maxPackageBytes) {
                    throw ProjectPackageWriteException(
                        code = "package_too_large",
                        message = "The package would be %,d bytes; Ipek opens packages up to %,d bytes. Leave out some input files or the Project DB.".format(
                            part.length(), packageLimits.maxPackageBytes,
                        ),
                    )
                }
                // The reader inspects the finished package before it replaces the target.
                val preview = when (
                    val result = ProjectPackageReader(packageLimits).inspectFile(
                        part,
                        appVersion = manifest.minAppVersion ?: manifest.exportedWith.orEmpty(),
                    )
                ) {
                    is ProjectPackageReadResult.Success -> result.preview
                    is ProjectPackageReadResult.Failure -> throw ProjectPackageWriteException(
                        code = result.code,
                        message = "Ipek would not be able to open this package (${result.reason}). Nothing was saved.",
                    )
                }
                // The move happens only after every check above has passed, so a failed export
                // never replaces an existing target.
                replaceFile(part, target)
                // Size and hash come from the reader's inspection of the finished file.
                return ProjectPackageWriteResult(
                    file = target,
                    manifest = manifest,
                    bytes = preview.packageBytes,
                    sha256 = preview.packageSha256,
                )
            } finally {
                Files.deleteIfExists(part.toPath())
            }
        } finally {
            // Removes every re-packed worker archive, on success or failure.
            buildDirectory.deleteRecursively()
        }
    }

    /**
     * Re-packs a worker library archive with only the kept versions and
     * returns each kept version's fingerprint by version number.
     */
    fun writeKeptVersions(
        source: DraftWorker,
        target: File,
    ): Map<Int, String> {
        // An empty keep set is rejected before the library is opened.
        require(source.keepVersions.isNotEmpty()) { "No versions to keep for ${source.pluginId}" }
        ZipFile(source.sourcePackage).use { zip ->
            val manifestEntry = zip.getEntry("manifest.json")
                ?: error("${source.pluginId} has no manifest.json")
            // readerJson ignores unknown keys, so library manifests with extra fields still
            // decode.
            val sourceManifest = zip.getInputStream(manifestEntry).use { input ->
                readerJson.decodeFromString(
                    WorkerPluginPackageManifest.serializer(),
                    input.readBytes().toString(Charsets.UTF_8),
                )
            }
            // A library whose manifest declares another plugin id fails here rather than being
            // bundled under the wrong name.
            require(sourceManifest.workerPluginId == source.pluginId) {
                "The library package for ${source.pluginId} declares ${sourceManifest.workerPluginId}."
            }
            val keptManifests = sourceManifest.versions
                .filter { source.keepVersions.contains(it.versionNumber) }
            // Example: keeping {1, 3} from a library that has versions 1 and 2 leaves {3} missing,
            // and the require fails naming version 3.
            val missing = source.keepVersions - keptManifests.map {
                it.versionNumber
            }.toSet()
            require(missing.isEmpty()) {
                "${source.pluginId} has no version(s) ${missing.sorted().joinToString()} in the library."
            }
            // The trailing slash keeps "versions/v1/" from matching files of version 10.
            val keptPrefixes = keptManifests.map { "versions/v${it.versionNumber}/" }
            val buildLogPaths = keptManifests.mapNotNull { it.buildLogPath }.toSet()
            // Keeps the worker README plus files under kept version prefixes, excluding build logs
            // named in the manifest or ending in build-log.txt. Sorting gives a stable entry
            // order.
            val entryPaths = zip.entries().asSequence()
                .filter { !it.isDirectory }
                .map { it.name }
                // Build logs are left out.
                .filter { name ->
                    name == WORKER_README_PATH ||
                        keptPrefixes.any(name::startsWith) &&
                        name !in buildLogPaths &&
                        !name.endsWith("/build-log.txt")
                }
                .sorted()
                .toList()
            val jarFingerprints = LinkedHashMap<Int, String>()
            for (version in keptManifests) {
                // Only built versions contribute jar bytes to the hash; other versions pass null.
                val jarBytes = if (version.status == WorkerPluginVersionStatus.BUILT) {
                    zip.readEntryBytes(version.jarPath)
                } else {
                    null
                }
                // The SHA-256 the import's merge fingerprints a bundled version with.
                jarFingerprints[version.versionNumber] = ProjectBundleHasher.hash(
                    zip.readEntryBytes(version.sourcePath),
                    zip.readEntryBytes(version.buildGradlePath),
                    jarBytes,
                )
            }
            // Cannot be empty: keepVersions is non-empty and none are missing, so at least one
            // manifest matched.
            val latest = keptManifests.maxOf { it.versionNumber }
            // Non-built versions become DRAFT and lose their jar path. A built version also loses
            // it if the jar is not in the archive. Build log paths are cleared because the logs
            // are not copied.
            val rebuiltVersions = keptManifests
                .map { version ->
                    version.copy(
                        // Only built versions keep their status and a jar that is in the archive.
                        status = if (version.status == WorkerPluginVersionStatus.BUILT) {
                            version.status
                        } else {
                            WorkerPluginVersionStatus.DRAFT
                        },
                        jarPath = version.jarPath?.takeIf {
                            version.status == WorkerPluginVersionStatus.BUILT &&
                                zip.getEntry(it) != null
                        },
                        buildLogPath = null,
                    )
                }
                .sortedWith(
                    WorkerVersionComparator(),
                )
            val rebuiltManifest = sourceManifest.copy(
                latestVersion = latest,
                versions = rebuiltVersions,
            )

            // Creates the build directory path if needed before the archive stream opens.
            target.parentFile?.mkdirs()
            ZipOutputStream(target.outputStream().buffered()).use { output ->
                output.writeEntry(
                    name = "manifest.json",
                    input = readerJson
                        .encodeToString(WorkerPluginPackageManifest.serializer(), rebuiltManifest)
                        .toByteArray(Charsets.UTF_8)
                        .inputStream(),
                    level = Deflater.DEFAULT_COMPRESSION,
                )
                // The manifest entry goes first; the filtered files follow in sorted order.
                for (path in entryPaths) {
                    val currentVersion = rebuiltManifest.versions.any { it.jarPath == path }
                    val srcJar = path.endsWith(".jar")
                    // A path is copied when it is not a jar, or when it is the jar path of a
                    // rebuilt version. Example: a jar belonging to a DRAFT version is dropped
                    // because that version's jarPath is now null.
                    if (!(currentVersion || !srcJar)) continue
                    zip.getInputStream(zip.getEntry(path)).use { input ->
                        output.writeEntry(name = path, input = input, level = compressionLevel(path))
                    }
                }
            }
            // Insertion order follows the kept manifests, one fingerprint per kept version.
            return jarFingerprints
        }
    }

    /**
     * The global cap is checked first, then the path-specific cap when ProjectPackageLimits
     * defines one for this name.
     */
    private fun checkEntrySize(name: String, size: Long) {
        if (size > packageLimits.maxEntryBytes) {
            throw ProjectPackageWriteException(
                code = "package_too_large_expanded",
                message = "'${name.substringAfterLast('/')}' is %,d bytes; one file in a project package can be at most %,d.".format(
                    size, packageLimits.maxEntryBytes,
                ),
            )
        }
        val cap = ProjectPackageLimits.maxBytesFor(name) ?: return
        if (size > cap) {
            throw ProjectPackageWriteException(
                code = "package_too_large_expanded",
                message = "'$name' is %,d bytes; Ipek reads at most %,d for it.".format(size, cap),
            )
        }
    }

    /**
     * The same code as the per-entry limits; only the message reports a total.
     */
    private fun sizeLimitError(totalBytes: Long): ProjectPackageWriteException =
        ProjectPackageWriteException(
            code = "package_too_large_expanded",
            message = "The export holds %,d bytes; a project package holds at most %,d. Leave out some input files or the Project DB.".format(
                totalBytes, packageLimits.maxListedBytes,
            ),
        )

    /**
     * Returns the hex SHA-256 and uncompressed byte count of what was copied into the entry.
     */
    private fun ZipOutputStream.writeEntry(
        name: String,
        input: InputStream,
        level: Int,
        maxEntryBytes: Long = Long.MAX_VALUE,
        budget: Long = Long.MAX_VALUE,
    ): Pair<String, Long> {
        // A zero timestamp keeps export time out of the archive bytes.
        val entry = ZipEntry(name).apply { time = 0L }
        // The level is set before putNextEntry so it applies to this entry's deflate stream.
        setLevel(level)
        putNextEntry(entry)
        val digest = MessageDigest.getInstance("SHA-256")
        // The caps are checked again while copying.
        var written = 0L
        DigestInputStream(input, digest).use { sourceInput ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val count = sourceInput.read(buffer)
                if (count == -1) {
                    break
                }
                written += count
                // maxEntryBytes is the smaller of the two caps that checkEntrySize tests, so
                // exceeding it always makes that call throw with the matching message.
                if (written > maxEntryBytes) {
                    checkEntrySize(name, written)
                }
                if (written > budget) {
                    // limit minus budget is the bytes written before this entry. Example: limit
                    // 100 and budget 40 mean 60 bytes came earlier, so 45 bytes here reports 105.
                    throw sizeLimitError(packageLimits.maxListedBytes - budget + written)
                }
                // Bytes are written only after both checks, so nothing past a cap reaches the zip.
                write(buffer, 0, count)
            }
        }
        closeEntry()
        return PackagePathValidator.toHex(digest.digest()) to written
    }

    private fun replaceFile(
        source: File,
        target: File,
    ) {
        try {
            // Tries an atomic replace first; other I/O failures propagate to the caller.
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Lowercased with Locale.ROOT, so "Photo.PNG" matches ".png" and gets BEST_SPEED whatever the
     * default locale.
     */
    private fun compressionLevel(path: String): Int {
        val lowercase = path.lowercase(Locale.ROOT)
        return if (storedExtensions.any(lowercase::endsWith)) {
            Deflater.BEST_SPEED
        } else {
            Deflater.DEFAULT_COMPRESSION
        }
    }

    private fun String.toEntrySource(): PackageEntrySource.Text =
        PackageEntrySource.Text(this)

    /**
     * length is the uncompressed size used by the early checks; open returns a fresh stream on
     * each call.
     */
    private sealed interface PackageEntrySource {
        val length: Long

        fun open(): InputStream

        data class Text(
            private val value: String,
        ) : PackageEntrySource {
            /**
             * Encoded once and shared by length and open.
             */
            private val bytes by lazy {
                value.toByteArray(Charsets.UTF_8)
            }

            override val length: Long
                get() = bytes.size.toLong()

            override fun open(): InputStream =
                bytes.inputStream()
        }

        data class Disk(
            private val file: File,
        ) : PackageEntrySource {
            /**
             * Read at call time, so the value can differ between the early check and streaming;
             * writeEntry caps the streamed bytes again.
             */
            override val length: Long
                get() = file.length()

            override fun open(): InputStream {
                // A missing file fails with IllegalArgumentException when its entry is written.
                require(file.isFile) { "Package source is missing: ${file.name}" }
                return file.inputStream().buffered()
            }
        }
    }

    companion object {
        @JvmStatic
        val readerJson: Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

        /** Formats that are already compressed; they are written at the fastest level. */
        private val storedExtensions = listOf(
            ".ipek",
            ".db",
            ".jar",
            ".zip",
            ".png",
            ".jpg",
            ".jpeg",
            ".gif",
            ".mp4",
            ".mov",
            ".pdf",
            ".gz",
        )

        private const val PROJECT_DOCUMENT_PATH = "project/document.md"
        private const val WORKER_README_PATH = "README.md"

        /**
         * Rejects invalid paths, the reserved manifest name, and any name equal to an existing one
         * under toLowerRoot, including an exact duplicate.
         */
        private fun addEntry(
            entries: SortedMap<String, PackageEntrySource>,
            name: String,
            source: PackageEntrySource,
        ) {
            PackagePathValidator.findPathProblem(name)?.let { problem ->
                error("Refusing to write ${problem.reason}")
            }
            require(name != "manifest.json") {
                "The manifest is written by the writer."
            }
            require(
                entries.keys.none {
                    PackagePathValidator.toLowerRoot(it) == PackagePathValidator.toLowerRoot(name)
                },
            ) {
                "Two package entries would collide on a case-insensitive disk: $name"
            }
            entries[name] = source
        }

        private fun ZipFile.readEntryBytes(path: String?): ByteArray? {
            // Yields null for a null path or an absent entry instead of throwing.
            val entry = path?.let { getEntry(it) } ?: return null
            return getInputStream(entry).use { it.readBytes() }
        }
    }
}
