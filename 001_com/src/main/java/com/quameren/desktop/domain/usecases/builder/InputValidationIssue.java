package com.quameren.desktop.domain.usecases.builder;

/** Reason a graph-local input binding is not yet executable. */
public enum InputValidationIssue {
    MISSING_REQUIRED_INPUT,
    CARDINALITY_MISMATCH,
    /**
     * The two ITEMIZATION_ reasons have no counterpart in PortCompatibilityIssue.
     */
    ITEMIZATION_PORT_UNKNOWN,
    ITEMIZATION_PAIRING_UNSUPPORTED
}
