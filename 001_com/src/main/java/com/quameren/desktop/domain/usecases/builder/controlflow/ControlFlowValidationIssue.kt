/*
 * Describes one control-flow validation finding; severity defaults to ERROR and each locating id
 * defaults to null.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class ControlFlowValidationIssue(
    val code: ValidationIssueCode,
    val message: String,
    val severity: Severity = Severity.ERROR,
    val controlId: String? = null,
    val pathId: String? = null,
    val workerId: String? = null,
    val portId: String? = null,
    val derivedFromControlId: String? = null,
    val derivedFromWorkerId: String? = null,
)
