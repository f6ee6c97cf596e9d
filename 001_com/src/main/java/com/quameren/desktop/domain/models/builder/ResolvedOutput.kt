package com.quameren.desktop.domain.models.builder

/**
 * The primary output of a run, resolved to a worker and its artifacts.
 *
 * @property outputPortId The output port carrying the result, or null when unknown.
 * @property outputPortLabel Label of the output port, or null.
 * @property artifacts Artifacts recorded for the worker.
 * @property explicit True when the output was explicitly designated.
 */
data class ResolvedOutput(
    val workerId: String,
    val workerDisplayName: String,
    val outputPortId: String?,
    val outputPortLabel: String?,
    val artifacts: List<OutputArtifactEntry>,
    val explicit: Boolean,
) {
    /**
     * The printed name is "ResolvedRunPrimaryOutput", not the class name, so anything matching
     * this text depends on that string and is unaffected by renaming the class.
     */
    override fun toString(): String =
        "ResolvedRunPrimaryOutput(workerId=$workerId, workerDisplayName=$workerDisplayName, " +
            "outputPortId=$outputPortId, outputPortLabel=$outputPortLabel, artifacts=$artifacts, explicit=$explicit)"
}
