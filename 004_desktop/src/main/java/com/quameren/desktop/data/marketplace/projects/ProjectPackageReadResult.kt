package com.quameren.desktop.data.marketplace.projects

/**
 * What [ProjectPackageReader.inspectFile] gives back: the inspected package, or a refusal with a
 * machine-readable [Failure.code] and a [Failure.reason] for display.
 */
sealed interface ProjectPackageReadResult {
    data class Success(val preview: InspectedProjectPackage) : ProjectPackageReadResult

    data class Failure(val code: String, val reason: String) : ProjectPackageReadResult
}
