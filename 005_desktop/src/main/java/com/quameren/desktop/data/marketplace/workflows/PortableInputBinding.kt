/*
 * Describes where an input port takes its values from, as a sealed hierarchy that kotlinx
 * serialization tags with each variant's SerialName.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source path / ref for an input port.
 */
@Serializable
sealed class PortableInputBinding {

    @Serializable
    @SerialName("userFiles")
    data class UserFiles(val paths: List<String> = emptyList()) : PortableInputBinding()

    @Serializable
    @SerialName("userFolders")
    data class UserFolders(val paths: List<String> = emptyList()) : PortableInputBinding()

    /**
     * Points at output ports of other workers rather than at filesystem paths.
     */
    @Serializable
    @SerialName("workerOutputs")
    data class WorkerOutputs(val refs: List<PortableOutputPortRef> = emptyList()) : PortableInputBinding()

    @Serializable
    @SerialName("pinnedArtifacts")
    data class PinnedArtifacts(val refs: List<PinnedArtifactRef> = emptyList()) : PortableInputBinding()

    /**
     * Combines all four source kinds in one binding; each list defaults to empty, so an omitted
     * field decodes as no sources of that kind.
     */
    @Serializable
    @SerialName("mixed")
    data class Mixed(
        val userFiles: List<String> = emptyList(),
        val userFolders: List<String> = emptyList(),
        val workerOutputs: List<PortableOutputPortRef> = emptyList(),
        val pinnedArtifacts: List<PinnedArtifactRef> = emptyList(),
    ) : PortableInputBinding()
}
