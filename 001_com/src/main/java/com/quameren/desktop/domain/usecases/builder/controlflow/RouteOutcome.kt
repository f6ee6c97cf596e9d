package com.quameren.desktop.domain.usecases.builder.controlflow

/**
 * Unlike PortOutcome, this adds InvalidStructuredContract, and Ready carries a whole snapshot
 * instead of artifacts.
 */
sealed interface RouteOutcome {
    data class Ready(val snapshot: RouteSourceSnapshot) : RouteOutcome
    data class Waiting(val producerId: String) : RouteOutcome
    data class Unavailable(val code: String, val safeDetail: String) : RouteOutcome
    data class Failed(val code: String, val safeDetail: String) : RouteOutcome
    data class InvalidStructuredContract(val safeViolations: List<String>) : RouteOutcome
    data class InvalidPortContract(val safeViolations: List<String>) : RouteOutcome
}
