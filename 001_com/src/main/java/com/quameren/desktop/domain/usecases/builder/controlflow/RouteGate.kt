package com.quameren.desktop.domain.usecases.builder.controlflow

/** Links a route to the path it gates. */
data class RouteGate(
    val routeId: String,
    val pathId: String,
)
