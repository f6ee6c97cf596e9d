/*
 * Three cases: Primary carries a guard, Failed a message, FocusedExisting nothing.
 */
package com.quameren.desktop.lifecycle

sealed interface OpenOutcome {
    data class Primary(val coordinator: SingleInstanceGuard) : OpenOutcome
    data object FocusedExisting : OpenOutcome
    data class Failed(val message: String) : OpenOutcome
}
