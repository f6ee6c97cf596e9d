/*
 * Supplies the workflow list through a suspend function whose body always returns an empty list.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.models.builder.Workflow

/** Returns an empty workflow list. */
@Suppress("UnusedPrivateMember", "RedundantSuspendModifier")
internal suspend fun loadWorkflows(): List<Workflow> {
    return emptyList()
}
