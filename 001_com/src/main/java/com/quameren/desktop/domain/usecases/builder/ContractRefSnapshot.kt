/*
 * Serializable value tying a contract id to its version and schema hash.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

@Serializable
data class ContractRefSnapshot(
    val contractId: String,
    val contractVersion: Int,
    val schemaHash: String,
)
