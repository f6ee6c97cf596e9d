package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Where an input gets its value from: files, folders, outputs of other
 * workers, pinned artifacts, or any combination of them ([Mixed]).
 */
@Serializable
sealed class InputBinding {
    /**
     * One or more files the user picked directly, by path.
     */
    @Serializable
    data class UserFiles(val paths: List<String>) : InputBinding()

    /**
     * Whole folders the user picked, by path.
     */
    @Serializable
    data class UserFolders(val paths: List<String>) : InputBinding()

    /**
     * Outputs of other workers, referenced by [OutputPortRef].
     */
    @Serializable
    data class WorkerOutputs(val refs: List<OutputPortRef>) : InputBinding()

    /** Saved artifacts, referenced by [PinnedArtifactRef]. */
    @Serializable
    data class PinnedArtifacts(val refs: List<PinnedArtifactRef>) : InputBinding()

    /**
     * Any combination of the above for one input; each part defaults to empty.
     */
    @Serializable
    data class Mixed(
        val userFiles: List<String> = emptyList(),
        val userFolders: List<String> = emptyList(),
        val workerOutputs: List<OutputPortRef> = emptyList(),
        val pinnedArtifacts: List<PinnedArtifactRef> = emptyList(),
    ) : InputBinding()
}
