/*
 * Serializable snapshot of one route path, holding its id and a predicate group that may be null.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.PredicateGroup
import kotlinx.serialization.Serializable

@Serializable
data class RoutePathConfigRevisionSnapshot(
    val id: String,
    val predicate: PredicateGroup?
)
