/*
 * Carries the composite key of one due registration row.
 */
package com.quameren.desktop.automation2

public data class SelectDueAutomationRegistrations(
    public val projectId: String,
    public val scheduleId: String,
)
