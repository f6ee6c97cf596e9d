package com.quameren.desktop.domain.usecases.builder.controlflow

/**
 * Only Ready carries artifacts; Waiting holds just the producer id to wait on.
 */
sealed interface PortOutcome {
    data class Ready(val identity: String, val artifacts: List<RouteArtifact>) : PortOutcome
    data class Waiting(val producerId: String) : PortOutcome
    data class Unavailable(val code: String, val safeDetail: String) : PortOutcome
    data class Failed(val code: String, val safeDetail: String) : PortOutcome
    data class InvalidPortContract(val safeViolations: List<String>) : PortOutcome
}
