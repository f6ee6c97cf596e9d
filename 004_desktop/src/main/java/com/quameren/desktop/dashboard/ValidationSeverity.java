/*
 * Two severity levels for validation findings: REJECTION and WARNING.
 */
package com.quameren.desktop.dashboard;

public enum ValidationSeverity {
   REJECTION,
   WARNING
}
