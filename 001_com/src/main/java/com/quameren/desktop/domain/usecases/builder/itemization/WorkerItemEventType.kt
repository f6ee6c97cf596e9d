package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.serialization.Serializable

/**
 * The set of item-level event states.
 */
@Serializable
enum class WorkerItemEventType {
    /**
     * Serialized by name, so renaming a constant changes its encoded form.
     */
    INPUT_FINGERPRINTED,

    RUNNING,

    SUCCEEDED,

    FAILED,

    CANCELLED,

    NOT_RUN,

    REUSED,
}
