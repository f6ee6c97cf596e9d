/*
 * Turns worker output manifests and pinned artifacts into ResolvedArtifact records. readArtifacts
 * finds a worker's outputs.json under the run directory through outputsFile, decodes it while
 * ignoring unknown keys, and picks the entry for the requested output port. It then resolves each
 * listed artifact to an absolute path tagged with that port as its source. A missing file, JSON
 * that fails to decode or an absent port all yield an empty list instead of an exception.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.workerplugin.sdk.domain.ArtifactSource
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import java.io.File
import kotlinx.serialization.json.Json

class RunArtifactResolver(
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    fun readArtifacts(
        runDir: File,
        port: OutputPortRef,
    ): List<ResolvedArtifact> {
        val file = outputsFile(runDir, port.workerId)
        if (!file.exists()) return emptyList()
        val manifest = runCatching {
            json.decodeFromString<WorkerOutputManifest>(file.readText())
        }.getOrElse { return emptyList() }
        val portManifest = manifest.outputsByPort[port.outputPortId] ?: return emptyList()
        return portManifest.artifacts.map { artifact ->
            ResolvedArtifact(
                path = artifact.resolveArtifactFile(runDir).absolutePath,
                kind = artifact.kind,
                format = artifact.format,
                source = ArtifactSource.WorkerOutput(port),
            )
        }
    }

    fun toResolvedArtifact(artifact: PinnedArtifact): ResolvedArtifact =
        ResolvedArtifact(
            path = artifact.path,
            kind = artifact.kind,
            format = artifact.format,
            source = ArtifactSource.PinnedArtifact(artifact.toRef()),
        )

    fun outputsFile(
        runDir: File,
        workerId: String,
    ): File =
        File(runDir, ".ipek/workers/${workerId.sanitizeWorkerId()}/outputs.json")

    private fun OutputArtifactEntry.resolveArtifactFile(runDir: File): File {
        val declaredPath = File(path)
        // An absolute declared path is used as is; otherwise the entry's runRelativePath, not
        // path, is resolved against runDir.
        return if (declaredPath.isAbsolute) declaredPath else runDir.resolve(runRelativePath)
    }

    // Every character other than ASCII letters, digits, dot, underscore or hyphen becomes an
    // underscore; for example, "a/b c" becomes "a_b_c".
    private fun String.sanitizeWorkerId(): String =
        replace(Regex("[^a-zA-Z0-9._-]"), "_")
}
