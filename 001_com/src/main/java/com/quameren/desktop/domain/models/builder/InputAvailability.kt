/*
 * Serializable enum stating whether an input is available, missing, unselected or
 * contract-invalid, or held back by an upstream failure, block, cancellation or skip.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class InputAvailability {
    AVAILABLE,
    MISSING,
    UPSTREAM_FAILED,
    UPSTREAM_BLOCKED,
    UPSTREAM_CANCELLED,
    UPSTREAM_SKIPPED,
    NOT_SELECTED,
    INVALID_CONTRACT,
    INVALID_STRUCTURED_CONTRACT,
}
