/*
 * Three compatibility verdicts, declared as COMPATIBLE, UNKNOWN, then INCOMPATIBLE.
 */
package com.quameren.desktop.domain.usecases.builder;

public enum PortCompatibility {
    COMPATIBLE,
    UNKNOWN,
    INCOMPATIBLE
}
