package com.quameren.desktop.domain.models.builder

/**
 * What a flow-control item placed on the canvas is: a Condition (matches or falls back), a Route
 * (several paths) or the Join that closes a Route's paths.
 */
enum class RouteKind {
    CONDITION,
    ROUTE,
    JOIN_PATHS,
}
