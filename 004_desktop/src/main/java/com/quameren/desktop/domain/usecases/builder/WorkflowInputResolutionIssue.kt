package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability

/** Structural issue found while resolving a workflow input; availability defaults from the issue code. */
public data class WorkflowInputResolutionIssue(
    val code: ItemizationIssueCode,
    val workerId: String,
    val portId: String,
    val message: String,
    val availability: InputAvailability = if (code == ItemizationIssueCode.MISSING_REQUIRED_INPUT) {
        /**
         * Only MISSING_REQUIRED_INPUT defaults to MISSING. Every other code falls back to
         * INVALID_CONTRACT unless availability is passed explicitly.
         */
        InputAvailability.MISSING
    } else {
        InputAvailability.INVALID_CONTRACT
    },
)
