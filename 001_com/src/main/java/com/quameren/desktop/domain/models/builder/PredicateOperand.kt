package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a clause reads: a fact about the artifact, or a field of its structured contract.
 */
@Serializable
sealed interface PredicateOperand {
    @Serializable
    @SerialName("artifactFact")
    data class ArtifactFact(
        val fact: ArtifactFactKind,
    ) : PredicateOperand

    @Serializable
    @SerialName("contractField")
    data class ContractField(
        val contractId: String,
        val contractVersion: Int,
        val schemaHash: String,
        val jsonPointer: String,
        val valueType: PredicateValueType,
    ) : PredicateOperand
}
