/*
 * Defines the serializable assertion variants a worker test can declare, as data-only records with
 * no logic of their own. Each variant's SerialName string is what identifies it when a
 * WorkerTestAssertion is encoded or decoded polymorphically. Every variant except StatusIs names a
 * portId, and most also take a glob to pick artifacts.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WorkerTestAssertion {
    @Serializable
    @SerialName("status_is")
    data class StatusIs(
        val status: WorkerTestExecutionStatus,
    ) : WorkerTestAssertion

    /**
     * Because min and max have defaults, kotlinx.serialization treats both as optional on decode,
     * so only portId must be present.
     */
    @Serializable
    @SerialName("port_artifact_count")
    data class PortArtifactCount(
        val portId: String,
        val min: Int = 0,
        val max: Int? = null,
    ) : WorkerTestAssertion

    /**
     * Only minMatches is optional on decode, defaulting to 1.
     */
    @Serializable
    @SerialName("artifact_name_matches")
    data class ArtifactNameMatches(
        val portId: String,
        val glob: String,
        val minMatches: Int = 1,
    ) : WorkerTestAssertion

    @Serializable
    @SerialName("text_contains")
    data class TextContains(
        val portId: String,
        val artifactGlob: String,
        val text: String,
    ) : WorkerTestAssertion

    @Serializable
    @SerialName("text_regex")
    data class TextRegex(
        val portId: String,
        val artifactGlob: String,
        val regex: String,
    ) : WorkerTestAssertion

    /**
     * expectedJson is kept as a raw String rather than a parsed JSON element.
     */
    @Serializable
    @SerialName("json_pointer_equals")
    data class JsonPointerEquals(
        val portId: String,
        val artifactGlob: String,
        val pointer: String,
        val expectedJson: String,
    ) : WorkerTestAssertion

    @Serializable
    @SerialName("json_pointer_exists")
    data class JsonPointerExists(
        val portId: String,
        val artifactGlob: String,
        val pointer: String,
    ) : WorkerTestAssertion

    /**
     * The empty companion gives extension functions a WorkerTestAssertion.Companion receiver.
     */
    companion object
}
