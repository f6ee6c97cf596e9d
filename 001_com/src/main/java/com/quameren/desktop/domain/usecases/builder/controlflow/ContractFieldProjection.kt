/*
 * Pairs projected and rejected contract field lists and compares projections by value, as a data
 * class would, using both lists.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

class ContractFieldProjection {
    var fields: List<ProjectedContractField> = emptyList()
        private set

    /**
     * Publicly mutable from Kotlin and Java alike, and reassigning it changes hashCode and equals.
     */
    @JvmField
    var rejectedFields: List<RejectedContractField> = emptyList()

    override fun toString(): String =
        "ContractFieldProjection(fields=$fields, rejectedFields=$rejectedFields)"

    override fun hashCode(): Int = fields.hashCode() * 31 + rejectedFields.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContractFieldProjection) return false
        if (fields != other.fields) return false
        if (rejectedFields != other.rejectedFields) return false
        return true
    }
}
