package com.quameren.desktop.domain.usecases.builder.controlflow

import kotlinx.serialization.Serializable

/** The recorded result of one Route path: its label, match status and clause results. */
@Serializable
data class PathEvaluationRecord(
    val pathId: String,
    val label: String,
    val status: String,
    val clauses: List<ClauseEvaluationRecord> = emptyList(),
)
