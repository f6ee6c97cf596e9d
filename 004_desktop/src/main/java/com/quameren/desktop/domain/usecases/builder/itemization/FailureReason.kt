package com.quameren.desktop.domain.usecases.builder.itemization

/**
 * Why an itemized run cannot be retried or resumed as planned.
 */
enum class FailureReason {
    NOT_ITEMIZED,
    NOTHING_TO_RETRY,
    WORKER_CHANGED,
    BROADCAST_INPUTS_CHANGED,
    ITEM_SET_CHANGED,
    ITEM_CONTENT_CHANGED,
    REUSABLE_OUTPUT_MISSING,
    REUSABLE_OUTPUT_CHANGED,
    EXCLUSIVE_SOURCE_REQUIRES_DECISION,
}
