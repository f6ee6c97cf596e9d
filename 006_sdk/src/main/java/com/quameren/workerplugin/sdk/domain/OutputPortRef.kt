/*
 * Serializable pair of worker id and output port id.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
public data class OutputPortRef(
    val workerId: String,
    val outputPortId: String,
)
