/*
 * Computes the two digests that bind a redrive to the worker as configured and to the exact bytes
 * of its broadcast inputs. The worker digest joins type id, plugin id, version, schema hash and
 * the canonicalized JSON of the config with "|", then hashes the result through
 * ArtifactItemizer.digestString. The input digest walks the broadcast ports and itemizes each
 * port's artifacts. It hashes each file's content, so changing a broadcast file changes that
 * fingerprint even when names stay the same.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.usecases.builder.ItemizationResolution
import com.quameren.desktop.domain.usecases.builder.canonicalize
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The two fingerprints a redrive is bound to: one of the worker's identity and configuration, and one of its broadcast
 * inputs.
 */
data class RedrivePlanFingerprints(
    val workerFingerprint: String,
    val broadcastInputFingerprint: String,
) {
    companion object {
        fun computeFingerprints(
            originalWorker: WorkerInstance,
            itemization: ItemizationResolution,
            inputDir: File,
            outputDir: File,
        ): RedrivePlanFingerprints {
            // A missing version or schema hash becomes an empty string, so absent and empty values
            // produce the same digest.
            val workerFingerprint =
                listOf(
                    originalWorker.workerTypeId,
                    originalWorker.workerPluginId,
                    originalWorker.workerVersion?.toString().orEmpty(),
                    originalWorker.schemaHash.orEmpty(),
                    canonicalize(
                        Json.encodeToJsonElement(
                            WorkerConfig.serializer(),
                            originalWorker.config,
                        ),
                    ).toString(),
                ).joinToString("|").let(ArtifactItemizer::digestString)
            // Ports are sorted by id so map order cannot change the digest; each port contributes
            // "portId=sourceKey:kebabName:kind:fileDigest,…" with items in buildItems order.
            val broadcastInputFingerprint =
                itemization.broadcastInputs.ports
                    .toSortedMap()
                    .entries
                    .joinToString("|") { (portId, resolved) ->
                        val fingerprints = ArtifactItemizer.buildItems(resolved.artifacts, inputDir, outputDir)
                            .joinToString(",") { artifact ->
                                listOf(
                                    artifact.sourceKey,
                                    artifact.kebabName,
                                    artifact.artifact.kind.name,
                                    ArtifactItemizer.computeFileDigest(artifact.artifact.asFile()),
                                ).joinToString(":")
                            }
                        "$portId=$fingerprints"
                    }.let(ArtifactItemizer::digestString)
            // Both fields are plain digest strings; a redrive can be matched by comparing them for
            // equality.
            return RedrivePlanFingerprints(
                workerFingerprint = workerFingerprint,
                broadcastInputFingerprint = broadcastInputFingerprint,
            )
        }
    }
}
