/*
 * Holds one saved worker test case (its parameters, input bindings, optional execution policy,
 * assertions and stored hashes) as a kotlinx.serialization data class.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.workerplugin.sdk.domain.ParameterMapSerializer
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, and parameters uses ParameterMapSerializer
 * because kotlinx.serialization has no built-in serializer for Any values.
 */
@Serializable
data class WorkerTestFixtureCase(
    val name: String,
    val savedAt: Long,
    @Serializable(with = ParameterMapSerializer::class)
    val parameters: Map<String, Any> = emptyMap(),
    val inputs: Map<String, WorkerTestInputBinding> = emptyMap(),
    val executionPolicy: WorkerExecutionPolicy? = null,
    val assertions: List<WorkerTestAssertion> = emptyList(),
    val sourceRevision: String? = null,
    val schemaHash: String? = null,
    val fileHashes: Map<String, String> = emptyMap(),
    val caseHash: String = ""
)
