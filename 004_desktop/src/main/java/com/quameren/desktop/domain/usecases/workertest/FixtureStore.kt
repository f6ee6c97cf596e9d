/*
 * Stores, lists, loads, replaces and deletes saved test fixtures for a worker, each one a folder
 * holding a `case.json` and an `inputs/` tree of copied files. Saving copies the request's inputs
 * into a staging folder and hashes every copied file with SHA-256. It then records those hashes
 * and a case hash in `case.json` and swaps the staging folder into place by renames. Loading
 * re-reads the case, checks the case hash, the stored file set and each file hash, and turns
 * stored relative paths back into absolute paths with drift warnings. Save and delete share the
 * instance lock and must quote the current fixture revision.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.domain.workerplugin.workerFixtureRevision
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.isSymbolicLink
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists per-worker fixture cases under the worker source directory's own `fixtures/` directory.
 * Root, symlink, path-traversal, kind, size, and count rules are checked before this store reads,
 * copies, or returns data.
 */
class FixtureStore(
    /**
     * Returns the on-disk source directory for a worker id. It is the input of [fixtureRevision]
     * and the parent of the worker's `fixtures/` directory.
     */
    private val sourceDirResolver: (String) -> File = { File(AppPaths.workerSourcesRoot(), it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxFiles: Int = 200,
    private val maxFixtureBytes: Long = 50L * 1024 * 1024,
    private val maxTotalBytes: Long = 500L * 1024 * 1024
) {
    // Pretty printing keeps `case.json` readable. Unknown keys are ignored so a case file with
    // extra fields still decodes instead of making [readCase] return null. Defaults are encoded so
    // every field appears in the file.
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun fixtureRevision(workerId: String): String {
        // Fails early when the worker's fixtures directory cannot be resolved safely.
        workerFixturesDir(workerId)
        // The revision is computed from the resolver's directory as given, not from the canonical
        // fixtures directory that the call above only validates.
        return workerFixtureRevision(sourceDirResolver(workerId))
    }

    // Skips plain files, symlinked folders and every name starting with `.tmp-`, which covers both
    // staging folders and `.tmp--old-` backups. Folders whose `case.json` is missing or fails to
    // decode drop out through [readCase]. No hashes are checked here; only [loadFixture] verifies
    // integrity.
    fun listFixtures(workerId: String): List<WorkerTestFixtureSummary> =
        workerFixturesDir(workerId).listFiles().orEmpty()
            .filter { it.isDirectory && !it.toPath().isSymbolicLink() && !it.name.startsWith(".tmp-") }
            .mapNotNull { folder -> readCase(folder)?.let { fixtureCase -> buildSummary(folder, fixtureCase) } }
            .sortedBy { it.name.lowercase() }

    fun loadFixture(
        workerId: String,
        fixtureName: String,
        expectedSourceRevision: String?,
        expectedSchemaHash: String?
    ): WorkerTestFixtureLoad {
        // [fixtureDir] normalizes the name, so "My Case" looks up the folder `my-case`.
        val fixtureRoot = fixtureDir(workerId, fixtureName)
        // The case folder is checked for a symlink before [readCase] opens `case.json` through it.
        if (fixtureRoot.toPath().isSymbolicLink()) invalidFixture(fixtureName, "its case folder is a symbolic link")
        // A missing `case.json` and an undecodable one both report `fixture_not_found`.
        val fixtureCase = readCase(fixtureRoot)
            ?: throw WorkerTestStagingException("Fixture '$fixtureName' was not found for worker '$workerId'.", "fixture_not_found")
        val inputsRoot = File(fixtureRoot, INPUTS_DIRECTORY)
        if (inputsRoot.toPath().isSymbolicLink()) invalidFixture(fixtureName, "its inputs directory is a symbolic link")
        // The canonical `root` is the base for the containment checks in [resolveStoredPath]. The
        // uncanonicalized `inputsRoot` is walked below to build relative paths.
        val root = inputsRoot.canonicalFile
        if (!root.isDirectory) invalidFixture(fixtureName, "its inputs directory is missing")
        // The hash is recomputed from the stored fields and compared. A blank recorded hash is
        // rejected rather than treated as unverified.
        if (fixtureCase.caseHash.isBlank() || computeCaseHash(fixtureCase) != fixtureCase.caseHash) {
            invalidFixture(fixtureName, "case.json no longer matches its recorded case hash")
        }

        // Any symlink or special file anywhere under `inputs/` fails here, before the walk below
        // collects paths.
        verifyTree(fixtureName, inputsRoot)
        // Paths use '/' separators, matching the keys recorded at save time, for example
        // `port_a/data.csv`.
        val actualFiles = inputsRoot.walkTopDown()
            .filter(File::isFile)
            .map { file -> file.relativeTo(inputsRoot).path.replace(File.separatorChar, '/') }
            .toSet()
        // Set equality fails on both an extra file and a missing one. A stray `notes.txt` under
        // `inputs/` makes the load fail.
        if (actualFiles != fixtureCase.fileHashes.keys) invalidFixture(fixtureName, "its stored files do not match the recorded integrity index")
        fixtureCase.fileHashes.forEach { (relativePath, expectedHash) ->
            val file = resolveStoredPath(fixtureName, root, root, relativePath, isFolder = false)
            if (sha256OfFile(file) != expectedHash) invalidFixture(fixtureName, "stored input '$relativePath' failed its integrity check")
        }

        val inputs = buildMap {
            fixtureCase.inputs.forEach { (portId, binding) ->
                val portRoot = File(root, sanitizeFileName(portId)).canonicalFile
                val files = binding.files.map {
                    resolveStoredPath(fixtureName, root, portRoot, it, isFolder = false).absolutePath
                }
                val folders = binding.folders.map {
                    resolveStoredPath(fixtureName, root, portRoot, it, isFolder = true).absolutePath
                }
                put(portId, WorkerTestInputBinding(files = files, folders = folders))
            }
        }
        // Warnings do not stop the load. A null on either side of a comparison skips that
        // comparison.
        val warnings = buildList {
            if (expectedSourceRevision != null && fixtureCase.sourceRevision != null &&
                fixtureCase.sourceRevision != expectedSourceRevision
            ) add("Worker source changed since this fixture was saved.")
            if (expectedSchemaHash != null && fixtureCase.schemaHash != null &&
                fixtureCase.schemaHash != expectedSchemaHash
            ) add("Worker schema changed since this fixture was saved; ports or parameters may differ.")
            inputs.forEach { (portId, binding) ->
                val missing = (binding.files + binding.folders).count { !File(it).exists() }
                if (missing > 0) add("Fixture port '$portId' is missing $missing stored input(s).")
            }
        }
        return WorkerTestFixtureLoad(fixtureCase, inputs, warnings)
    }

    /**
     * Saves [request] as fixture [fixtureName] for [workerId]. Serialized with [deleteFixture].
     * The new version is built in a `.tmp-` staging sibling. A replace renames the previous
     * fixture away before renaming the staged one in, and renames it back if that second rename
     * fails; a failed rename-away is reported without touching the previous fixture.
     *
     * When the fixture already exists, [expectedFixtureRevision] must equal the current
     * [fixtureRevision]; otherwise the error names the current revision to retry against.
     */
    @Synchronized
    fun saveFixture(
        workerId: String,
        fixtureName: String,
        request: WorkerTestRequest,
        sourceRevision: String?,
        schemaHash: String?,
        expectedFixtureRevision: String?
    ): WorkerTestFixtureSummary {
        // The name is normalized first, so the case check, all paths and the stored case name use
        // the normalized form.
        val name = normalizeFixtureName(fixtureName)
        // A missing worker source is reported as `not_found` before any fixtures directory is
        // created.
        if (!sourceDirResolver(workerId).isDirectory) {
            throw WorkerTestStagingException("Worker source '$workerId' was not found.", "not_found")
        }
        val root = workerFixturesDir(workerId)
        // Creates the `fixtures/` directory on the first save for a worker.
        root.mkdirs()
        val target = File(root, name)
        // A symlink or a plain file at the target blocks the save, because the renames below need
        // the target to be a folder or absent.
        if (target.toPath().isSymbolicLink() || target.exists() && !target.isDirectory) {
            throw WorkerTestStagingException("Fixture '$name' is not a regular fixture directory.", "invalid_inputs")
        }
        // Names produced by [normalizeFixtureName] are lowercase, so this catches a folder such as
        // `Smoke` created by other means. On a case-insensitive file system that folder could
        // alias the target.
        root.listFiles().orEmpty()
            .firstOrNull { it.isDirectory && it.name.equals(name, ignoreCase = true) && it.name != name }
            ?.let {
                throw WorkerTestStagingException(
                    "Fixture '${it.name}' already exists and differs only by case.",
                    "fixture_exists"
                )
            }

        // Only a replace needs a revision. A null expected revision always conflicts when the
        // fixture exists, and the message carries the value to retry with.
        if (target.exists()) {
            val currentFixtureRevision = fixtureRevision(workerId)
            if (expectedFixtureRevision == null || expectedFixtureRevision != currentFixtureRevision) {
                throw WorkerTestStagingException(
                    "Fixture '$name' already exists. Pass expectedFixtureRevision=$currentFixtureRevision to replace it.",
                    "fixture_revision_conflict"
                )
            }
        }

        // Staging is a sibling inside the same root, so the later `renameTo` stays within one
        // directory. The UUID keeps stagings apart, and the `.tmp-` prefix hides staging from
        // [listFixtures] and [checkQuota].
        val staging = File(root, ".tmp-$name-${UUID.randomUUID()}")
        val inputsRoot = File(staging, INPUTS_DIRECTORY).also { it.mkdirs() }
        try {
            // The counters span all ports, so the caps apply to the whole fixture, not to each
            // port.
            var copiedCount = 0
            var copiedBytes = 0L
            // Keys are paths relative to `inputs/`, for example `port_a/data.csv`. Values are hex
            // SHA-256 digests.
            val fileHashes = mutableMapOf<String, String>()
            // A linked map keeps the ports in request order in `case.json`.
            val inputBindings = linkedMapOf<String, WorkerTestInputBinding>()
            val usedNamesByPortDir = mutableMapOf<String, MutableSet<String>>()
            request.inputs.forEach { (portId, binding) ->
                val portDir = File(inputsRoot, sanitizeFileName(portId)).also { it.mkdirs() }
                // Ports whose ids sanitize to one folder share it, so they share its used names too.
                val usedNames = usedNamesByPortDir.getOrPut(portDir.name) { mutableSetOf() }
                // Files are stored flat in the port folder under unique sanitized names. Two
                // sources both named `data.csv` become `data.csv` and `data_2.csv`.
                val copiedFiles = binding.files.map { source ->
                    val sourceFile = resolveInputFile(source, portId)
                    val storedFile = File(portDir, uniqueName(usedNames, sourceFile.name))
                    val hash = copyFileAndHash(sourceFile, storedFile)
                    // Caps are checked after the copy, so the file that crosses a limit is already
                    // in staging when the exception is thrown. The `finally` block removes
                    // staging.
                    copiedCount++
                    copiedBytes += storedFile.length()
                    enforceCaps(copiedCount, copiedBytes)
                    val storedPath = storedFile.relativeTo(inputsRoot).path.replace(File.separatorChar, '/')
                    fileHashes[storedPath] = hash
                    storedPath
                }
                // Folders draw from the same used-name set as files, so a file and a folder in one
                // port never share a name.
                val copiedFolders = binding.folders.map { source ->
                    val sourceDir = resolveInputFolder(source, portId)
                    val storedDir = File(portDir, uniqueName(usedNames, sourceDir.name)).also { it.mkdirs() }
                    // The callback runs once per copied file inside the tree, so nested files
                    // count toward the caps and get their own hash entries.
                    copyInputTree(sourceDir, storedDir, portId) { file, hash ->
                        copiedCount++
                        copiedBytes += file.length()
                        enforceCaps(copiedCount, copiedBytes)
                        fileHashes[file.relativeTo(inputsRoot).path.replace(File.separatorChar, '/')] = hash
                    }
                    // The binding records only the folder's relative path. Its files are indexed
                    // one by one in `fileHashes`.
                    storedDir.relativeTo(inputsRoot).path.replace(File.separatorChar, '/')
                }
                inputBindings[portId] = WorkerTestInputBinding(copiedFiles, copiedFolders)
            }

            // The case hash stays at its default here. [computeCaseHash] reads only hashes,
            // inputs, parameters, assertions and the policy, so `name`, `savedAt`,
            // `sourceRevision` and `schemaHash` are not covered by it.
            val draftCase = WorkerTestFixtureCase(
                name = name,
                savedAt = clock(),
                // A fixture stores only parameters that hold a value.
                parameters = request.parameters.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
                inputs = inputBindings,
                executionPolicy = request.executionPolicy,
                assertions = request.assertions,
                sourceRevision = sourceRevision,
                schemaHash = schemaHash,
                fileHashes = fileHashes.toSortedMap().toMap()
            )
            val stagedCase = draftCase.copy(caseHash = computeCaseHash(draftCase))

            // `case.json` is written before measuring, so its size counts toward the quota.
            File(staging, CaseFileName).writeText(json.encodeToString(stagedCase))
            val newTotal = staging.walkTopDown().filter(File::isFile).sumOf(File::length)
            // The target's current size is left out of the quota because the new version replaces
            // it.
            checkQuota(root, target, newTotal)

            // The backup name also starts with `.tmp-`, so listing and quota skip it. If the
            // rename-away fails, the exception is thrown with the old fixture still in place.
            val backup = if (target.exists()) {
                File(root, ".tmp--old-$name-${UUID.randomUUID()}").also {
                    if (!target.renameTo(it)) throw WorkerTestStagingException("Could not replace fixture '$name'.", "staging_failed")
                }
            } else {
                null
            }
            // If the staged rename fails, the backup is renamed back before the error is thrown.
            if (!staging.renameTo(target)) {
                backup?.renameTo(target)
                throw WorkerTestStagingException("Could not save fixture '$name'.", "staging_failed")
            }
            // The backup is removed only after the new fixture is in place.
            backup?.deleteRecursively()
            return buildSummary(target, stagedCase)
        } finally {
            // After a successful rename the staging folder no longer exists, so this cleanup acts
            // only on failure paths.
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /**
     * Deletes fixture [fixtureName] for [workerId]. Returns `false` when there is no such fixture
     * folder, otherwise the result of the recursive delete. [expectedFixtureRevision] must equal
     * the current [fixtureRevision]. Serialized with [saveFixture].
     */
    @Synchronized
    fun deleteFixture(workerId: String, fixtureName: String, expectedFixtureRevision: String?): Boolean {
        val name = normalizeFixtureName(fixtureName)
        val target = File(workerFixturesDir(workerId), name)
        // A symlink is rejected before `isDirectory`, which would follow it.
        if (target.toPath().isSymbolicLink()) invalidFixture(name, "its case folder is a symbolic link")
        // A missing name or a plain file returns false without checking any revision.
        if (!target.isDirectory) return false
        val currentFixtureRevision = fixtureRevision(workerId)
        if (expectedFixtureRevision == null || expectedFixtureRevision != currentFixtureRevision) {
            throw WorkerTestStagingException(
                "Fixture '$name' was not deleted. Pass expectedFixtureRevision=$currentFixtureRevision to confirm.",
                "fixture_revision_conflict"
            )
        }
        return target.deleteRecursively()
    }

    // ── Internals ──────────────────────────────────────────────────────────────────────────

    private fun fixtureDir(workerId: String, fixtureName: String): File =
        File(workerFixturesDir(workerId), normalizeFixtureName(fixtureName))

    private fun readCase(folder: File): WorkerTestFixtureCase? {
        val file = File(folder, CaseFileName)
        if (!file.isFile) return null
        // Any read or decode error becomes null, so callers treat a corrupt case like an absent
        // one.
        return runCatching { json.decodeFromString<WorkerTestFixtureCase>(file.readText()) }.getOrNull()
    }

    private fun buildSummary(folder: File, fixtureCase: WorkerTestFixtureCase): WorkerTestFixtureSummary {
        // The counts and size come from the files on disk, not from the recorded `fileHashes`.
        val files = File(folder, INPUTS_DIRECTORY).walkTopDown().filter(File::isFile).toList()
        return WorkerTestFixtureSummary(
            name = fixtureCase.name,
            savedAt = fixtureCase.savedAt,
            portCount = fixtureCase.inputs.size,
            fileCount = files.size,
            sizeBytes = files.sumOf(File::length),
            sourceRevision = fixtureCase.sourceRevision,
            schemaHash = fixtureCase.schemaHash,
            caseHash = fixtureCase.caseHash
        )
    }

    // Maps are visited in sorted key order, so insertion order does not change the hash. Lists are
    // visited in stored order, so reordering a port's files does change it.
    private fun computeCaseHash(fixtureCase: WorkerTestFixtureCase): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fixtureCase.fileHashes.toSortedMap().forEach { (path, hash) ->
            digest.update(path.toByteArray(Charsets.UTF_8))
            digest.update(hash.toByteArray(Charsets.UTF_8))
        }
        fixtureCase.inputs.toSortedMap().forEach { (portId, binding) ->
            digest.update(portId.toByteArray(Charsets.UTF_8))
            binding.files.forEach { digest.update("file:$it".toByteArray(Charsets.UTF_8)) }
            binding.folders.forEach { digest.update("folder:$it".toByteArray(Charsets.UTF_8)) }
        }
        fixtureCase.parameters.toSortedMap().forEach { (key, value) ->
            digest.update(key.toByteArray(Charsets.UTF_8))
            // Each value is hashed through its `toString` form, so the hash follows that
            // rendering.
            digest.update(value.toString().toByteArray(Charsets.UTF_8))
        }
        fixtureCase.assertions.forEach { digest.update(it.toString().toByteArray(Charsets.UTF_8)) }
        fixtureCase.executionPolicy?.let { digest.update(it.toString().toByteArray(Charsets.UTF_8)) }
        // Produces 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Copies and hashes in one pass, so the recorded hash describes exactly the bytes that were
    // written.
    private fun copyFileAndHash(source: File, target: File): String {
        target.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copyInputTree(
        source: File,
        target: File,
        portId: String,
        onFileCopied: (File, String) -> Unit
    ) {
        // Siblings are sorted so the case-collision error is deterministic. With `A.txt` and
        // `a.txt`, the second one visited raises it.
        val seenNames = mutableSetOf<String>()
        source.listFiles().orEmpty().sortedBy { it.name.lowercase() }.forEach { child ->
            if (!seenNames.add(child.name.lowercase())) {
                throw WorkerTestStagingException(
                    "Fixture input folder for port '$portId' contains names that differ only by case: '${child.name}'.",
                    "invalid_inputs",
                    portId
                )
            }
            // The symlink check comes before `isDirectory` and `isFile`, which would follow the
            // link.
            if (child.toPath().isSymbolicLink()) {
                throw WorkerTestStagingException(
                    "Fixture input folder for port '$portId' contains a symbolic link: ${child.absolutePath}",
                    "invalid_inputs",
                    portId
                )
            }
            // Directories are recreated under the same name, so paths inside a copied folder keep
            // their original names without sanitizing.
            if (child.isDirectory) {
                val targetChild = File(target, child.name).also { it.mkdirs() }
                copyInputTree(child, targetChild, portId, onFileCopied)
            } else if (child.isFile) {
                val targetChild = File(target, child.name)
                onFileCopied(targetChild, copyFileAndHash(child, targetChild))
            } else {
                // Reached for entries that are neither a directory nor a regular file, such as
                // devices, or entries that vanished during the copy.
                throw WorkerTestStagingException(
                    "Fixture input folder for port '$portId' contains a special file: ${child.absolutePath}",
                    "invalid_inputs",
                    portId
                )
            }
        }
    }

    // Streams the file in 64 KiB chunks and returns lowercase hex, matching the format of
    // [copyFileAndHash].
    private fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // The name is sanitized and falls back to `input` when blank. On a clash, `_n` is inserted
    // before the last extension, counting up from 2. With `data.csv` taken, the result is
    // `data_2.csv`. `archive.tar.gz` becomes `archive.tar_2.gz`, and `README` becomes `README_2`.
    private fun uniqueName(used: MutableSet<String>, raw: String): String {
        val base = sanitizeFileName(raw).ifBlank { "input" }
        if (used.add(base)) return base
        var n = 2
        while (true) {
            val stem = base.substringBeforeLast('.', base)
            val ext = base.substringAfterLast('.', "")
            val candidate = if (ext.isEmpty()) "${stem}_$n" else "${stem}_$n.$ext"
            if (used.add(candidate)) return candidate
            n++
        }
    }

    // Replaces each character outside letters, digits, `.`, `_` and `-` with `_`, then keeps at
    // most 120 characters. `my port` becomes `my_port`.
    private fun sanitizeFileName(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(120)

    // Backslashes become '/'. Blank paths, absolute paths, empty segments and `..` segments are
    // rejected. The path is then canonicalized and must lie under both `root` and `scope`.
    // `Path.startsWith` compares whole components, so `inputs2` does not count as inside `inputs`.
    private fun resolveStoredPath(fixtureName: String, root: File, scope: File, storedPath: String, isFolder: Boolean): File {
        val normalized = storedPath.replace('\\', '/')
        if (normalized.isBlank() || normalized.startsWith('/') || normalized.split('/').any { it == ".." || it.isBlank() }) {
            invalidFixture(fixtureName, "contains an invalid stored path '$storedPath'")
        }
        val path = File(root, normalized)
        if (path.toPath().isSymbolicLink()) invalidFixture(fixtureName, "contains a symbolic link at '$storedPath'")
        val canonical = runCatching { path.canonicalFile }.getOrNull()
            ?: invalidFixture(fixtureName, "contains an unreadable stored path '$storedPath'")
        if (!canonical.toPath().startsWith(root.toPath()) || !canonical.toPath().startsWith(scope.toPath())) {
            invalidFixture(fixtureName, "contains a path outside its input port: '$storedPath'")
        }
        verifyTree(fixtureName, canonical)
        // The kind must match the binding: a folder entry must be a directory and a file entry a
        // regular file.
        if ((isFolder && !canonical.isDirectory) || (!isFolder && !canonical.isFile)) {
            invalidFixture(fixtureName, "stored ${if (isFolder) "folder" else "file"} '$storedPath' is missing")
        }
        return canonical
    }

    // Walks recursively, checking for a symlink before testing the kind, so a link is never
    // descended into.
    private fun verifyTree(fixtureName: String, file: File) {
        if (file.toPath().isSymbolicLink()) invalidFixture(fixtureName, "contains a symbolic link at '${file.name}'")
        if (file.isDirectory) file.listFiles().orEmpty().forEach { verifyTree(fixtureName, it) }
        else if (!file.isFile) invalidFixture(fixtureName, "contains a missing or special file at '${file.name}'")
    }

    // Returns `Nothing`, so callers can use it after `?:` or as a guard without a following
    // return.
    private fun invalidFixture(fixtureName: String, reason: String?): Nothing =
        throw WorkerTestStagingException("Fixture '$fixtureName' is invalid: $reason.", "invalid_inputs")

    /**
     * Resolves this worker's `fixtures/` directory through its canonical path and verifies it
     * remains under the worker source directory, so a `fixtures` symlink cannot redirect a
     * save/delete outside the selected source.
     */
    private fun workerFixturesDir(workerId: String): File {
        // If canonicalization of the worker root fails, the error is `not_found`, like a missing
        // source.
        val workerRoot = runCatching { sourceDirResolver(workerId).canonicalFile }.getOrNull()
            ?: throw WorkerTestStagingException("Worker source '$workerId' could not be resolved.", "not_found")
        val fixturesRoot = File(workerRoot, FixturesDirectoryName)
        if (fixturesRoot.toPath().isSymbolicLink()) {
            throw WorkerTestStagingException(
                "Worker fixtures for '$workerId' cannot be stored through a symbolic link.",
                "invalid_inputs"
            )
        }
        val canonicalFixturesRoot = runCatching { fixturesRoot.canonicalFile }.getOrNull()
            ?: throw WorkerTestStagingException("Worker fixtures for '$workerId' could not be resolved.", "invalid_inputs")
        // Both paths are canonical, so a `fixtures` path that resolves elsewhere through a
        // symlinked parent still fails this check.
        if (!canonicalFixturesRoot.toPath().startsWith(workerRoot.toPath())) {
            throw WorkerTestStagingException("Worker fixtures for '$workerId' resolve outside the worker source.", "invalid_inputs")
        }
        return canonicalFixturesRoot
    }

    // Trims and lowercases the name, collapses each run of disallowed characters into one `-`,
    // strips leading and trailing `-` and `.`, then keeps 64 characters. `"  My Test #1 "` becomes
    // `my-test-1`, and `..` becomes blank and is rejected.
    internal fun normalizeFixtureName(name: String): String {
        val normalized = name.trim().lowercase()
            .replace(Regex("[^a-z0-9._-]+"), "-")
            .trim('-', '.')
            .take(64)
        if (normalized.isBlank()) {
            throw WorkerTestStagingException(
                "Fixture name must contain letters, digits, '.', '_', or '-'.",
                "invalid_fixture_name"
            )
        }
        return normalized
    }

    private fun resolveInputFile(source: String, portId: String): File {
        // The given path is checked for a symlink before canonicalization, which would resolve the
        // link away.
        if (File(source).toPath().isSymbolicLink()) {
            throw WorkerTestStagingException(
                "Fixture input for port '$portId' is a symbolic link: $source",
                "invalid_inputs",
                portId
            )
        }
        val file = runCatching { File(source).canonicalFile }.getOrNull()
        if (file == null || !file.isFile) {
            throw WorkerTestStagingException(
                "Fixture input for port '$portId' is not a readable file: $source",
                "invalid_inputs",
                portId
            )
        }
        return file
    }

    private fun resolveInputFolder(source: String, portId: String): File {
        if (File(source).toPath().isSymbolicLink()) {
            throw WorkerTestStagingException(
                "Fixture input folder for port '$portId' is a symbolic link: $source",
                "invalid_inputs",
                portId
            )
        }
        val folder = runCatching { File(source).canonicalFile }.getOrNull()
        if (folder == null || !folder.isDirectory) {
            throw WorkerTestStagingException(
                "Fixture input folder for port '$portId' does not exist: $source",
                "invalid_inputs",
                portId
            )
        }
        return folder
    }

    // Limits are exclusive: exactly `maxFiles` files are allowed. With the defaults, the 201st
    // file or a byte over 50 MiB fails. The message shows the byte limit in whole MiB.
    private fun enforceCaps(fileCount: Int, totalBytes: Long) {
        if (fileCount > maxFiles) {
            throw WorkerTestStagingException("A fixture may contain at most $maxFiles files.", "cap_exceeded")
        }
        if (totalBytes > maxFixtureBytes) {
            throw WorkerTestStagingException("A fixture may contain at most ${maxFixtureBytes / (1024 * 1024)} MB.", "cap_exceeded")
        }
    }

    // Sums every other fixture folder, skipping staging, backups and the target itself. With 480
    // MiB already stored and 30 MiB new, the total of 510 MiB exceeds the 500 MiB default and the
    // save fails.
    private fun checkQuota(root: File, target: File, newBytes: Long) {
        val existing = root.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".tmp-") && it != target }
            .flatMap { it.walkTopDown().filter(File::isFile) }
            .sumOf(File::length)
        if (existing + newBytes > maxTotalBytes) {
            throw WorkerTestStagingException(
                "Saved fixtures for this worker would exceed ${maxTotalBytes / (1024 * 1024)} MB.",
                "cap_exceeded"
            )
        }
    }

    companion object {
        private const val FixturesDirectoryName = "fixtures"
        private const val CaseFileName = "case.json"
        private const val INPUTS_DIRECTORY = "inputs"
    }
}
