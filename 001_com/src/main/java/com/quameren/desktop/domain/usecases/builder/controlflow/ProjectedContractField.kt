package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PredicateValueType

/**
 * A contract field addressed by its JSON pointer, with its declared value
 * type and allowed enum choices.
 */
data class ProjectedContractField(
    val jsonPointer: String,
    val displayName: String,
    val valueType: PredicateValueType,
    val required: Boolean,
    val nullable: Boolean,
    val enumChoices: List<String> = emptyList(),
)
