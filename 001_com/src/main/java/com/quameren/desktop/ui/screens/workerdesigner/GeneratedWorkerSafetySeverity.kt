/*
 * Two severity levels; only ERROR makes a report blocking.
 */
package com.quameren.desktop.ui.screens.workerdesigner

enum class GeneratedWorkerSafetySeverity {
    WARNING,
    ERROR,
}
