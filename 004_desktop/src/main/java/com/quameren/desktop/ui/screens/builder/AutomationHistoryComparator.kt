package com.quameren.desktop.ui.screens.builder

/**
 * Orders automation history rows newest first by planned time; rows planned at the same instant
 * fall back to the occurrence id so the order is stable across projects.
 */
internal class AutomationHistoryComparator : Comparator<AutomationCenterHistoryRow> {
    override fun compare(a: AutomationCenterHistoryRow, b: AutomationCenterHistoryRow): Int =
        compareByDescending<AutomationCenterHistoryRow> { it.occurrence.plannedAt }
            .thenBy { it.occurrence.id }
            .compare(a, b)
}
