/*
 * One page of planned occurrences with an optional next-page token.
 */
package com.quameren.desktop.automation.schedule

data class RecurrencePage(
    val occurrences: List<PlannedOccurrence>,
    val nextPageToken: String?
)
