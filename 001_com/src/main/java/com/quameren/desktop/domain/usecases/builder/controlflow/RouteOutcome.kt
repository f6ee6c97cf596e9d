/*
 * Sealed set of route results that parallels PortOutcome, but a ready route carries a
 * RouteSourceSnapshot and contract violations are split into structured-contract and port-contract
 * cases.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

/**
 * Being sealed, it lets a `when` over these six cases be exhaustive without an else branch.
 */
sealed interface RouteOutcome {
    data class RouteReady(val snapshot: RouteSourceSnapshot) : RouteOutcome
    data class RouteWaiting(val producerId: String) : RouteOutcome
    data class RouteUnavailable(val code: String, val safeDetail: String) : RouteOutcome
    data class RouteFailed(val code: String, val safeDetail: String) : RouteOutcome
    data class RouteInvalidStructuredContract(val safeViolations: List<String>) : RouteOutcome
    data class RouteInvalidPortContract(val safeViolations: List<String>) : RouteOutcome
}
