/*
 * Two severity levels; in declaration order ERROR comes before WARNING.
 */
package com.quameren.desktop.domain.usecases.builder;

public enum ValidationSeverity {
    ERROR,
    WARNING
}
