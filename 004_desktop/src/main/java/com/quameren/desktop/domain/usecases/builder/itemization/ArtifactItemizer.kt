package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.ArtifactSource
import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Locale

/**
 * Produces the indexed items and keys a builder work item is generated from, plus the
 * content digests of files and folders.
 */
object ArtifactItemizer {

    /**
     * Builds one [ArtifactRef] per [artifacts] entry, in the order given.
     *
     * Two entries naming the same source are distinguishable only by occurrence order: the
     * first keeps the bare id, later duplicates get a counted suffix.
     */
    fun buildItems(
        artifacts: List<ResolvedArtifact>,
        runDir: File,
        projectDir: File,
    ): List<ArtifactRef> {
        val ordinals = LinkedHashMap<String, Int>()
        val usedNames = LinkedHashSet<String>()
        return artifacts.mapIndexed { index, artifact ->
            val sourceKey = sourceKey(artifact, runDir, projectDir)
            // merge stores and returns the running count for this key, starting at 1, so it is
            // never null. Three entries with one source key K get ids digested from K, K#2 and
            // K#3, which keeps ids stable for the same input order.
            val ordinal = ordinals.merge(sourceKey, 1, Int::plus)!!
            val artifactId = digestString(if (ordinal == 1) sourceKey else "$sourceKey#$ordinal")
            val kebabName = uniqueName(artifact, usedNames)
            ArtifactRef(
                workIndex = index,
                artifactId = artifactId,
                sourceKey = sourceKey,
                kebabName = kebabName,
                indexedName = formatIndexedName(index, kebabName),
                locationKey = locationKey(artifact, runDir, projectDir),
                artifact = artifact,
            )
        }
    }

    /** A location-family-qualified identity for [artifact]'s source. */
    fun sourceKey(artifact: ResolvedArtifact, runDir: File, projectDir: File): String =
        when (val source = artifact.source) {
            is ArtifactSource.WorkerOutput -> {
                // When the relative path has no '/', substringAfter returns it whole, so a file
                // directly under runDir keeps its own name.
                val relative = relativizeOrNull(artifact.path, runDir)
                // Run-internal paths drop their first path segment; other files keep their name.
                val stable = relative?.substringAfter('/', relative) ?: File(artifact.path).name
                "worker:${source.ref.workerId}/${source.ref.outputPortId}/$stable"
            }
            is ArtifactSource.PinnedArtifact ->
                "pin:${source.ref.runId}/${source.ref.workerId}/${source.ref.outputPortId}/${source.ref.artifactManifestId}"
            is ArtifactSource.UserPath -> {
                val projectRelative = relativizeOrNull(artifact.path, projectDir)
                if (projectRelative != null) {
                    "project:$projectRelative"
                } else {
                    "path:${canonicalizePath(artifact.path)}"
                }
            }
            // Runtime entries are keyed by file name alone, so same-named ones share a key and
            // differ only by ordinal.
            ArtifactSource.Runtime -> "runtime:${File(artifact.path).name}"
        }

    /**
     * A location-family-qualified identity for [artifact] *without* its provenance —
     * `run:<runDirName>/<rel>` for run-internal paths, `project:<rel>` for project paths, and
     * otherwise the raw path as a last resort.
     */
    fun locationKey(artifact: ResolvedArtifact, runDir: File, projectDir: File): String {
        // runDir is tried before projectDir, so a run directory inside the project yields a run:
        // key.
        relativizeOrNull(artifact.path, runDir)?.let { return "run:${runDir.name}/$it" }
        relativizeOrNull(artifact.path, projectDir)?.let { return "project:$it" }
        return artifact.path
    }

    /** The kebab-cased base name (no index prefix, no collision suffix) for [artifact]. */
    fun baseName(artifact: ResolvedArtifact): String {
        val file = File(artifact.path)
        // Folders keep dotted names whole, while files drop only the last extension, so
        // report.v2.pdf becomes report.v2.
        val raw = if (artifact.kind == ArtifactKind.FOLDER) file.name else file.nameWithoutExtension
        return sanitizeName(raw)
    }

    /**
     * Kebab-cases [name]: ASCII alphanumerics, `.`, `_`, and `-` are kept, every other run of
     * characters collapses to one dash, and leading/trailing separators are trimmed.
     * Length-capped; an empty result becomes `item`.
     */
    fun sanitizeName(name: String): String {
        // The second trim is needed because cutting at MAX_NAME_LEN can leave a trailing
        // separator.
        val cleaned = name.trim().replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-', '.', '_')
            .take(MAX_NAME_LEN)
            .trim('-', '.', '_')
        return cleaned.ifEmpty { "item" }
    }

    /** Zero-pads [workIndex] (0-based) as a 1-based 4-digit index and joins it to [kebabName]. */
    fun formatIndexedName(workIndex: Int, kebabName: String): String =
        "%04d_%s".format(Locale.ROOT, workIndex + 1, kebabName)

    /**
     * Computes the content fingerprint for [file] as `sha256:<64-hex>`. A folder is digested
     * over its members in relative-path order: each member's kind and relative path, then a
     * regular file's contents or a symlink's target text. A root that is itself a symlink binds
     * its target text and then the resolved target; a missing path digests as `absent`.
     */
    fun computeFileDigest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        when {
            // A symlink leaf: bind its target text, and the target contents when it resolves.
            Files.isSymbolicLink(file.toPath()) -> updateWithLink(digest, file)
            // Symlinks are matched first, so isDirectory and isFile here only see non-link paths.
            file.isDirectory -> updateWithFolder(digest, file)
            file.isFile -> updateWithFile(digest, file)
            else -> digest.update("absent".toByteArray(Charsets.UTF_8))
        }
        return "sha256:${toHex(digest.digest())}"
    }

    /** The directory's digest, or null for a non-directory or when digesting fails. */
    fun digestDirectoryOrNull(file: File): String? =
        if (!file.isDirectory) null else runCatching { computeFileDigest(file) }.getOrNull()

    /** `sha256(first + "|" + second)`. */
    fun digestPair(first: String, second: String): String = digestString("$first|$second")

    /** `sha256(text)` as `sha256:<64-hex>`. */
    fun digestString(text: String): String =
        "sha256:${toHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))}"

    private fun uniqueName(artifact: ResolvedArtifact, used: MutableSet<String>): String {
        val base = baseName(artifact)
        // add returns false when the name is taken, so the first artifact keeps the bare base
        // name.
        if (used.add(base)) return base
        var salt = 2
        while (true) {
            val suffix = "_$salt"
            // The base is shortened so base plus suffix stays within MAX_NAME_LEN. A 40-char base
            // with suffix _2 keeps 38 chars, and with _10 keeps 37.
            val candidate = base.take((MAX_NAME_LEN - suffix.length).coerceAtLeast(0)) + suffix
            if (used.add(candidate)) return candidate
            salt++
        }
    }

    /**
     * POSIX-relative form of [path] under [baseDir], or null when [path] is not a strict
     * descendant or either side fails to canonicalize.
     */
    private fun relativizeOrNull(path: String, baseDir: File): String? = runCatching {
        val base = baseDir.canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        // The base directory itself is rejected, so a path never relativizes to an empty string.
        if (!target.startsWith(base) || target == base) return null
        base.relativize(target).toString().replace(File.separatorChar, '/')
    }.getOrNull()

    private fun canonicalizePath(path: String): String =
        runCatching { File(path).canonicalPath }.getOrDefault(path).replace(File.separatorChar, '/')

    private fun updateWithFile(digest: MessageDigest, file: File) {
        // The length and NUL separators bound each file's bytes, so one entry's content cannot run
        // into the next entry's header.
        digest.update("file\u0000${file.length()}\u0000".toByteArray(Charsets.UTF_8))
        file.inputStream().buffered().use { stream ->
            val buffer = ByteArray(DIGEST_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                // A read of -1 ends the stream.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
    }

    /**
     * Iterative breadth-first walk: symlinks are recorded but never followed, and members are
     * digested in relative-path order against the normalized absolute root.
     */
    private fun updateWithFolder(digest: MessageDigest, folder: File) {
        digest.update("folder\u0000".toByteArray(Charsets.UTF_8))
        val root = folder.toPath().toAbsolutePath().normalize()
        val members = ArrayList<FolderEntry>()
        val queue = ArrayDeque<File>()
        queue.add(folder)
        while (queue.isNotEmpty()) {
            // A listing that fails yields no members. Sorting by name keeps the walk
            // deterministic.
            for (member in queue.removeFirst().listFiles().orEmpty().sortedWith(FileNameComparator)) {
                val canonical = member.toPath().toAbsolutePath().normalize()
                // If relativize fails, the bare member name stands in for the path.
                val relative = runCatching {
                    root.relativize(canonical).toString().replace(File.separatorChar, '/')
                }.getOrElse { member.name }
                when {
                    // A symlink member binds only its target text; symlinks are never followed.
                    Files.isSymbolicLink(member.toPath()) -> members.add(FolderEntry(relative, member, KIND_LINK))
                    // NOFOLLOW_LINKS keeps checks on the member itself. Members that are not a
                    // link, directory or regular file are skipped.
                    Files.isDirectory(member.toPath(), LinkOption.NOFOLLOW_LINKS) -> {
                        members.add(FolderEntry(relative, member, KIND_DIR))
                        queue.addLast(member)
                    }
                    Files.isRegularFile(member.toPath(), LinkOption.NOFOLLOW_LINKS) ->
                        members.add(FolderEntry(relative, member, KIND_FILE))
                }
            }
        }
        // Entries are bound in full relative-path order, not walk order, so the digest does not
        // depend on the breadth-first sequence.
        for (entry in members.sortedWith(EntryPathComparator)) {
            digest.update("${entry.kind}\u0000${entry.relative}\u0000".toByteArray(Charsets.UTF_8))
            // Directories contribute only their header line.
            when (entry.kind) {
                KIND_LINK -> updateWithSymlinkTarget(digest, entry.file)
                KIND_FILE -> updateWithFile(digest, entry.file)
            }
        }
    }

    /** Fingerprints a root that is itself a symlink: its target text, then the resolved thing. */
    private fun updateWithLink(digest: MessageDigest, file: File) {
        updateWithSymlinkTarget(digest, file)
        // toRealPath follows the whole link chain. Any failure marks the link broken.
        val resolved = runCatching { file.toPath().toRealPath().toFile() }.getOrNull()
        when {
            resolved == null -> digest.update("broken-link\u0000".toByteArray(Charsets.UTF_8))
            // A resolved directory is walked like any folder, and its member links are not
            // followed.
            resolved.isDirectory -> updateWithFolder(digest, resolved)
            resolved.isFile -> updateWithFile(digest, resolved)
            else -> digest.update("absent".toByteArray(Charsets.UTF_8))
        }
    }

    private fun updateWithSymlinkTarget(digest: MessageDigest, file: File) {
        // An unreadable link target binds as "?".
        val target = runCatching { Files.readSymbolicLink(file.toPath()).toString() }.getOrDefault("?")
        digest.update("symlink\u0000$target\u0000".toByteArray(Charsets.UTF_8))
    }

    /**
     * Each byte becomes two lowercase hex digits. Negative bytes print unsigned, so -1 gives ff,
     * and 32 bytes give 64 chars.
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private const val MAX_NAME_LEN = 40
    private const val DIGEST_BUFFER_SIZE = 8192

    private const val KIND_FILE = "file"
    private const val KIND_DIR = "directory"
    private const val KIND_LINK = "symlink"

    /** A folder member to bind into the digest: `<kind>\0<relative>\0` then the content. */
    private data class FolderEntry(val relative: String, val file: File, val kind: String)

    private object FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
    }

    private object EntryPathComparator : Comparator<FolderEntry> {
        override fun compare(a: FolderEntry, b: FolderEntry): Int =
            a.relative.compareTo(b.relative)
    }
}
