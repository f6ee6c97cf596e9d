/*
 * Lists twenty-two validation codes as a plain enum with no fields. They cover basic workflow
 * checks, worker schemas and ports, input sources and type matching, output and static paths, run
 * planning and itemization.
 */
package com.quameren.desktop.domain.usecases.builder;

/** Stable validation diagnostic codes exposed by the use case. */
public enum WorkflowValidationCode {
    /**
     * Declaration order fixes each ordinal, so inserting a constant here shifts every later
     * ordinal.
     */
    BASIC_WORKFLOW_INVALID,
    UNKNOWN_WORKER_TYPE,
    WORKER_SCHEMA_MISSING,
    UNKNOWN_INPUT_PORT,
    UNKNOWN_OUTPUT_PORT,
    MISSING_REQUIRED_INPUT,
    SOURCE_NOT_ALLOWED,
    KIND_MISMATCH,
    CARDINALITY_MISMATCH,
    FORMAT_MISMATCH,
    FORMAT_UNKNOWN,
    OUTPUT_PATH_INVALID,
    OUTPUT_PATH_COLLISION,
    STATIC_PATH_MISSING,
    STATIC_PATH_KIND_MISMATCH,
    RUN_PLAN_BLOCKED,
    OPTIONAL_INPUT_UNRESOLVED,
    ADDITIVE_SOURCE_MERGE,
    SKIPPED_SOURCE_REPLACED,
    ITEMIZATION_INVALID,
    ITEMIZATION_PAIRING_UNSUPPORTED,
    PER_ITEM_SUGGESTED
}
