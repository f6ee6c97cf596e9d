package com.quameren.desktop.domain.usecases.builder;

/** Reason a required input could not be satisfied. */
public enum PortCompatibilityIssue {
    /**
     * This CARDINALITY_MISMATCH is a separate constant from the one in InputValidationIssue.
     */
    MISSING_REQUIRED_OUTPUT,
    CARDINALITY_MISMATCH,
    KIND_MISMATCH
}
