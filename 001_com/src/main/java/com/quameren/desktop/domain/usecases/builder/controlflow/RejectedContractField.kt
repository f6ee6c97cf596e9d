package com.quameren.desktop.domain.usecases.builder.controlflow

/** A contract field left out of a [ContractFieldProjection], with the reason it was rejected. */
data class RejectedContractField(
    val jsonPointer: String,
    val safeReason: String,
)
