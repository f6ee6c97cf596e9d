package com.quameren.desktop.workerplugins.gradle

import com.quameren.desktop.data.services.WorkerToolsStatus

/**
 * Outcome of a managed Gradle build. [toolchainFailure] carries the toolchain status when the managed tools could not be provided.
 */
data class WorkerGradleBuildResult(
	val success: Boolean,
	val exitCode: Int?,
	val output: String,
	val error: String,
	val failureStage: String? = null,
	val gradleSource: String? = null,
	val toolchainFailure: WorkerToolsStatus? = null,
)
