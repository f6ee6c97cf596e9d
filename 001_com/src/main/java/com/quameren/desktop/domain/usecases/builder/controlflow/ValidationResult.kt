/*
 * Closed set of validation outcomes: values keyed by JSON Pointer, violation messages, or an
 * unsupported reason, so a when over it can be exhaustive.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

sealed interface ValidationResult {
    data class Valid(
        val valuesByJsonPointer: Map<String, OptionalValue>,
    ) : ValidationResult

    data class Invalid(
        val safeViolations: List<String>,
    ) : ValidationResult

    data class Unsupported(
        val safeReason: String,
    ) : ValidationResult
}
