/*
 * Sealed set of port results: ready with an identity and route artifacts, waiting on a producer
 * id, unavailable or failed with a code and detail, or a list of contract violations.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

sealed interface PortOutcome {
    data class PortReady(val identity: String, val artifacts: List<RouteArtifact>) : PortOutcome
    data class PortWaiting(val producerId: String) : PortOutcome
    data class PortUnavailable(val code: String, val safeDetail: String) : PortOutcome
    data class PortFailed(val code: String, val safeDetail: String) : PortOutcome
    data class PortInvalidContract(val safeViolations: List<String>) : PortOutcome
}
