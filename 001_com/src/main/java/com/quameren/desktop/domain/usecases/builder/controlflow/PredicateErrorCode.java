/*
 * Error codes a predicate check can report, with valuesCopy returning the constants in a fresh
 * array that callers may modify freely.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow;

public enum PredicateErrorCode {
    UNKNOWN_EVALUATOR_VERSION,
    OTHERWISE_MISSING,
    OTHERWISE_NOT_LAST,
    EMPTY_PREDICATE,
    OPERAND_TYPE_MISMATCH,
    OPERATOR_NOT_SUPPORTED,
    LITERAL_INVALID,
    ROUTE_LIMIT_EXCEEDED;

    /** Returns a copy of the constants array. */
    public static PredicateErrorCode[] valuesCopy() {
        return values().clone();
    }
}
