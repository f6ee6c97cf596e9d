package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

// -- Aggregate config --

@Serializable
data class WorkerConfig @JvmOverloads constructor(
    /**
     * Folder where this worker's output lands. Required.
     */
    val outputFolderName: String,
    @Serializable(ParameterMapSerializer::class)
    val parameters: Map<String, Any> = emptyMap(),
    val executionPolicy: WorkerExecutionPolicy = WorkerExecutionPolicy(),
    val itemization: WorkerItemization = WorkerItemization(),
)
