/*
 * Ten reasons attached to a decision about whether an itemized step runs again.
 */
package com.quameren.desktop.domain.usecases.builder.itemization;

public enum ReexecutionReason {
    INSIDE_OPEN_PATH,
    EXCLUSIVE_SOURCE_REQUIRES_DECISION,
    NOT_ITEMIZED,
    NOTHING_TO_RETRY,
    WORKER_CHANGED,
    BROADCAST_INPUTS_CHANGED,
    ITEM_SET_CHANGED,
    ITEM_CONTENT_CHANGED,
    REUSABLE_OUTPUT_MISSING,
    REUSABLE_OUTPUT_CHANGED
}
