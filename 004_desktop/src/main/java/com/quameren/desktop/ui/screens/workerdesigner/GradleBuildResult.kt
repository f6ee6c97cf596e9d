/*
 * Carries a build's success flag with its output and error text; the source and toolchain-failure
 * fields default to null when omitted.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.data.services.WorkerToolsStatus

data class GradleBuildResult(
    val success: Boolean,
    val output: String,
    val error: String,
    val gradleSource: String? = null,
    val toolchainFailure: WorkerToolsStatus? = null
)
