package com.quameren.desktop.version

/** The outcome of checking an item's declared minimum Ipek application version. */
sealed interface RequirementResult {
    /** The item declares no minimum version, or the running app meets it. */
    data object Satisfied : RequirementResult

    /**
     * The item cannot be installed onto this app. [failure] classifies why and
     * [message] is the user-facing explanation.
     */
    data class Refused(
        val failure: CompatibilityResult,
        val requiredVersion: String?,
        val currentVersion: String,
        val message: String,
    ) : RequirementResult
}
