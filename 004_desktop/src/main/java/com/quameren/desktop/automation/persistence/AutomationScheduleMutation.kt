/*
 * Pairs a stored schedule with the operation id, applied revision and appliedNow flag recorded for
 * one change.
 */
package com.quameren.desktop.automation.persistence

public data class AutomationScheduleMutation(public val schedule: StoredAutomationSchedule, public val operationId: String, public val appliedRevision: Long, public val appliedNow: Boolean)
