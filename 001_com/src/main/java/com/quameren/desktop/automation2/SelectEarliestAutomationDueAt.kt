/*
 * MIN is null when no rows match, because SQL MIN returns null on an empty set.
 */
package com.quameren.desktop.automation2

public data class SelectEarliestAutomationDueAt(
    public val MIN: Long?,
)
