/*
 * Two serializable data types that capture a route as a decision source, a list of path snapshots,
 * a join id and an evaluator version number.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import kotlinx.serialization.Serializable

/**
 * One path within a route, where the predicate may be null.
 */
@Serializable
data class RoutePathRevisionSnapshot(
    val id: String,
    val predicate: PredicateGroup?,
    val terminal: RoutePathTerminal
)

/**
 * The paths list keeps its element order through serialization.
 */
@Serializable
data class RouteRevisionSnapshot(
    val id: String,
    val decisionSource: RouteDecisionSource,
    val paths: List<RoutePathRevisionSnapshot>,
    val matchingJoinId: String,
    val evaluatorVersion: Int
)
