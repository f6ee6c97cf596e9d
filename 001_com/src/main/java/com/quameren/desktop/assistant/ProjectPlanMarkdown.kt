/*
 * Pairs plan markdown text with an update time that may be null.
 */
package com.quameren.desktop.assistant

data class ProjectPlanMarkdown(
    val markdown: String,
    val updatedAt: Long?,
)
