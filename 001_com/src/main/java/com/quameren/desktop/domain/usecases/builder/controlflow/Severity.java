/*
 * Two severity levels, ERROR and WARNING, for reported problems.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow;

public enum Severity {
    ERROR,
    WARNING
}
