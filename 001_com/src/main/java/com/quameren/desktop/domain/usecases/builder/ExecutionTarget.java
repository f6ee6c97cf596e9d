package com.quameren.desktop.domain.usecases.builder;

/** A scheduler target: a saved child workflow or an in-memory test fixture. */
public enum ExecutionTarget {
    /**
     * A switch over ExecutionTarget has only these two cases.
     */
    WORKFLOW,
    TEST_FIXTURE
}
