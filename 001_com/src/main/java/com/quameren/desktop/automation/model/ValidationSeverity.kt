package com.quameren.desktop.automation.model

/** How much a [ScheduleValidationIssue] weighs: only errors make a schedule invalid. */
enum class ValidationSeverity {
    ERROR,
    WARNING,
}
