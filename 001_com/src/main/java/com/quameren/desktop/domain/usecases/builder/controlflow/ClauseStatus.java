/*
 * Three outcomes for a clause: matched, not matched, or skipped by short-circuit.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow;

public enum ClauseStatus {
    MATCHED,
    NOT_MATCHED,
    NOT_EVALUATED_SHORT_CIRCUIT
}
