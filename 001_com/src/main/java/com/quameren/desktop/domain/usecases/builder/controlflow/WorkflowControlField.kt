/*
 * Describes one control field: id, label, the value type and the predicate operators it offers.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.PredicateValueType

data class WorkflowControlField(
    val id: String,
    val label: String,
    val valueType: PredicateValueType,
    val operators: List<PredicateOperator>,
)
