/*
 * Operand variants a portable predicate can refer to, encoded polymorphically by
 * kotlinx.serialization with each SerialName string as the type discriminator, so changing one
 * breaks previously stored data.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PortablePredicateOperand {
    @Serializable
    @SerialName("artifactFact")
    data class ArtifactFact(
        val fact: PortableArtifactFactKind,
    ) : PortablePredicateOperand

    /**
     * Pins a contract by id, version and schema hash, together with a pointer string and the value
     * type expected at that location.
     */
    @Serializable
    @SerialName("contractField")
    data class ContractField(
        val contractId: String,
        val contractVersion: Int,
        val schemaHash: String,
        val jsonPointer: String,
        val valueType: PortablePredicateValueType,
    ) : PortablePredicateOperand
}
