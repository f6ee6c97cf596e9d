/*
 * Validates a zipped workflow package and, on a separate call, copies its sample files to disk.
 * `read` checks the file size, then `readPackage` checks the entry count, every entry path and the
 * declared entry sizes before it parses `manifest.json` and then the workflow it points to. Every
 * failure in `read` becomes a `WorkflowPackageResult.Invalid` with a readable reason instead of an
 * exception. `extractSamples` opens the zip again on its own, reads only the manifest's samples
 * directory, and throws on any problem. Both paths share `isSafeEntryPath` and the streaming byte
 * limit in `copyToLimited`.
 */
package com.quameren.desktop.data.marketplace.workflows

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json

/**
 * Reads a workflow package (`.zip`): validates the envelope, extracts the manifest, workflow
 * definition, README and samples, and enforces path/size/compat rules so a malformed or hostile
 * file is rejected before anything is imported or run.
 *
 * Packages that embed worker payloads are rejected.
 */
class WorkflowPackageReader(
    private val maxPackageBytes: Long = 100L * 1024 * 1024,
    private val maxEntries: Int = 500,
    private val maxEntryBytes: Long = 50L * 1024 * 1024,
) {
    /**
     * Unknown manifest or workflow keys are ignored, so packages with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The `Throwable` catch also turns the size exceptions thrown by `readEntryText` and
     * `copyToLimited` into `Invalid` results.
     */
    fun read(file: File): WorkflowPackageResult {
        if (!file.isFile) return error("Workflow package not found: ${file.path}")
        if (file.length() > maxPackageBytes) {
            return error("Workflow package is ${file.length()} bytes; the limit is $maxPackageBytes.")
        }
        return try {
            ZipFile(file).use(::readPackage)
        } catch (t: Throwable) {
            error("Could not read the workflow package: ${t.message}")
        }
    }

    private fun readPackage(zip: ZipFile): WorkflowPackageResult {
        // The enumeration can be walked only once, so it is drained into a list that the checks
        // below scan several times.
        val entries = zip.entries().toList()
        if (entries.size > maxEntries) {
            return error("Workflow package has ${entries.size} entries; the limit is $maxEntries.")
        }
        // Any single unsafe name rejects the whole package, not just that entry.
        entries.firstOrNull { !isSafeEntryPath(it.name) }
            ?.let { return error("Workflow package contains an unsafe entry path: ${it.name}") }
        // `ZipEntry.size` is -1 when the size is unknown, so such entries pass here; the streamed
        // limit in `copyToLimited` still caps the bytes actually read.
        entries.firstOrNull { !it.isDirectory && it.size > maxEntryBytes }
            ?.let { return error("Workflow package entry ${it.name} is ${it.size} bytes; the per-entry limit is $maxEntryBytes.") }

        val manifestText = readEntryText(zip, "manifest.json")
            ?: return error("Workflow package has no manifest.json.")
        val manifest = try {
            json.decodeFromString(WorkflowPackageManifest.serializer(), manifestText)
        } catch (t: Throwable) {
            return error("Workflow package manifest is malformed: ${t.message}")
        }
        if (manifest.kind != "workflow") {
            return error("Package kind '${manifest.kind}' is not a workflow package.")
        }
        // Only the upper bound is checked, so versions 0 and 1 are both accepted.
        if (manifest.packageFormatVersion > 1) {
            return error("This workflow package uses format v${manifest.packageFormatVersion}; this version of Ipek reads up to v1. Update the app.")
        }
        if (manifest.flowId.isBlank()) return error("Workflow package has a blank flowId.")

        // Workers are never embedded in a workflow package.
        val embedded = entries.firstOrNull { !it.isDirectory && it.name.startsWith(manifest.embeddedWorkersDir.trimEnd('/') + "/") }
        // Trimming and re-adding the slash makes `workers` and `workers/` give the same prefix,
        // and a sibling such as `workers2/x` does not match it.
        if (embedded != null) {
            return error("Workflow package embeds worker payloads (${embedded.name}); embedded workers are not supported.")
        }

        val workflowText = readEntryText(zip, manifest.workflowPath)
            ?: return error("Workflow package has no ${manifest.workflowPath}.")
        val workflow = try {
            json.decodeFromString(PortableWorkflow.serializer(), workflowText)
        } catch (t: Throwable) {
            return error("workflow.json is malformed: ${t.message}")
        }
        if (workflow.workflowFormatVersion > 1) {
            return error("This workflow uses format v${workflow.workflowFormatVersion}; this version of Ipek reads up to v1. Update the app.")
        }
        // A non-null message from `validateMinAppVersion` is used directly as the rejection
        // reason.
        validateMinAppVersion(workflow)?.let { return WorkflowPackageResult.Invalid(it) }
        // A workflow passes if it has at least one worker or at least one `Route` control.
        if (workflow.workers.isEmpty() && workflow.controls.none { it is PortableWorkflowControl.Route }) {
            return error("The packaged workflow has no workers or Route.")
        }

        // A missing README is allowed and leaves `readme` null.
        val readme = readEntryText(zip, manifest.readmePath)
        // Only sample entry names are collected here; nothing is written until `extractSamples` is
        // called.
        val sampleEntries = entries
            .filter { !it.isDirectory && it.name.startsWith(manifest.samplesDir.trimEnd('/') + "/") }
            .map { it.name }
        return WorkflowPackageResult.Success(
            WorkflowPackage(
                manifest = manifest,
                workflow = workflow,
                readme = readme,
                sampleEntries = sampleEntries,
            ),
        )
    }

    /**
     * Extract the package's sample files into [targetDir] and return the resulting files in
     * package order. Targets are resolved against the canonical [targetDir], so any path that
     * would escape it (`..`, a drive prefix, `/` or `\`) is rejected.
     */
    fun extractSamples(zipFile: File, targetDir: File): List<File> {
        val extracted = mutableListOf<File>()
        // The base is made canonical once so that each target's canonical path can be compared
        // with it by prefix.
        val base = targetDir.canonicalFile
        // Unlike `read`, this method has no catch, so unsafe paths, bad manifests and size
        // overruns reach the caller as exceptions.
        ZipFile(zipFile).use { zip ->
            val samplesPrefix = readEntryText(zip, "manifest.json")
                ?.let { json.decodeFromString(WorkflowPackageManifest.serializer(), it).samplesDir.trimEnd('/') + "/" }
                ?: "samples/"
            // An unsafe path anywhere in the zip aborts the extraction, even outside the samples
            // directory, and files already written stay on disk.
            for (entry in zip.entries().toList()) {
                if (entry.isDirectory) continue
                if (!isSafeEntryPath(entry.name)) {
                    throw IllegalStateException("Unsafe package entry path: ${entry.name}")
                }
                val prefix = samplesPrefix
                if (!entry.name.startsWith(prefix)) continue
                val relative = entry.name.removePrefix(prefix)
                // A blank relative name comes from an entry whose name is exactly the prefix.
                if (relative.isBlank()) continue
                val target = File(base, relative).canonicalFile
                // `Path.startsWith` compares whole path components, so `/tmp/out2/x` does not
                // count as inside `/tmp/out`.
                require(target.toPath().startsWith(base.toPath())) {
                    "Sample entry escapes the import directory: ${entry.name}"
                }
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    target.outputStream().use { output -> input.copyToLimited(output, maxEntryBytes) }
                }
                extracted.add(target)
            }
        }
        return extracted
    }

    private fun error(reason: String) = WorkflowPackageResult.Invalid(reason)

    private fun readEntryText(zip: ZipFile, name: String): String? {
        val entry = zip.getEntry(name) ?: return null
        // This checks only the declared size; the read below enforces the limit again on the
        // actual bytes.
        if (entry.size > maxEntryBytes) {
            throw IllegalStateException("Package entry $name exceeds $maxEntryBytes bytes")
        }
        return zip.getInputStream(entry).use { it.readBytes(maxEntryBytes).toString(Charsets.UTF_8) }
    }

    private fun InputStream.readBytes(limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        copyToLimited(out, limit)
        return out.toByteArray()
    }

    /**
     * The total is checked before each write, so a stream of exactly `limit` bytes passes, and the
     * chunk that crosses the limit is never written.
     */
    private fun InputStream.copyToLimited(out: OutputStream, limit: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read == -1) return
            total += read
            if (total > limit) throw IllegalArgumentException("Package entry exceeds $limit bytes")
            out.write(buffer, 0, read)
        }
    }

    private fun Enumeration<out ZipEntry>.toList(): List<ZipEntry> =
        buildList { while (hasMoreElements()) add(nextElement()) }

    companion object {
        /**
         * For example, `a/../b` splits into `a`, `..` and `b` and is rejected, while `a..b/c` is
         * allowed because no segment is exactly `..`.
         */
        fun isSafeEntryPath(path: String): Boolean {
            if (path.isBlank()) return false
            if (path.startsWith("/") || path.startsWith("\\")) return false
            if (path.contains('\\')) return false
            // A second character of `:` marks a drive prefix such as `C:foo` or `C:/x`.
            if (path.length >= 2 && path[1] == ':') return false
            return path.split('/').none { it == ".." }
        }
    }
}
