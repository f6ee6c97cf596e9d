/*
 * Identifies a contract by id, version and schema hash, all used in equality.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class ContractRef(
    private val contractId: String,
    private val contractVersion: Int,
    private val schemaHash: String,
)
