package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.PredicateValueType

/**
 * An artifact fact a Route clause can test, with the type of value it compares and the operators
 * allowed on it.
 */
data class FactDefinition(
    val key: String,
    val label: String,
    val valueType: PredicateValueType,
    val clauses: List<PredicateOperator>,
)
