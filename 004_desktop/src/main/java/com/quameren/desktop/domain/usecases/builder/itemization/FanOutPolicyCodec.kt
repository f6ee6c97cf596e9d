/*
 * Builds a fan-out policy from the workflow's per-item workers, encodes it as JSON and hashes that
 * text with SHA-256 into a hex digest. workflowDigest chains these steps: build, then encode, then
 * digest. The workers are sorted by id, so the encoded text and its digest do not depend on the
 * order of workers in the workflow.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.Workflow
import kotlinx.serialization.json.Json
import java.security.MessageDigest

object FanOutPolicyCodec {

    private val json: Json = Json {
        // Fields left at their default values are still written, so every field of the policy
        // feeds into the digest.
        encodeDefaults = true
        explicitNulls = false
    }

    fun buildFanOutPolicy(workflow: Workflow): UnattendedFanOutPolicy =
        UnattendedFanOutPolicy(
            workers = workflow.workers
                .mapNotNull { worker ->
                    val itemization = worker.config.itemization
                    // Only per-item workers with maxItems above 500 enter the policy; a worker
                    // capped at exactly 500 is left out.
                    if (!itemization.isPerItem || itemization.maxItems <= 500) return@mapNotNull null
                    UnattendedFanOutWorkerPolicy(
                        workerId = worker.id,
                        iteratedInputPortId = itemization.iteratedInputPortId.orEmpty(),
                        maxItems = itemization.maxItems,
                    )
                }
                .sortedWith(WorkerIdComparator()),
        )

    fun encodePolicy(policy: UnattendedFanOutPolicy): String =
        json.encodeToString(UnattendedFanOutPolicy.serializer(), policy)

    fun decodePolicy(text: String): UnattendedFanOutPolicy =
        json.decodeFromString(UnattendedFanOutPolicy.serializer(), text)

    fun policyDigest(policy: UnattendedFanOutPolicy): String = digestText(encodePolicy(policy))

    fun workflowDigest(workflow: Workflow): String = policyDigest(buildFanOutPolicy(workflow))

    fun digestText(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two hex digits, so a SHA-256 result is always 64 characters long.
        return digest.digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }
}
