/*
 * Renders one project row of a lazy list by index, looking up the project's appointment count and
 * binding the shared callbacks to that project. Indexing items throws if index falls outside the
 * list.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.domain.models.Project

class ProjectItemContent(
    private val items: List<Project>,
    private val counts: Map<String, Int>,
    private val onSelect: (Project) -> Unit,
    private val onEdit: (Project) -> Unit,
    private val onMore: ((Project) -> Unit)?,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val project = items[index]
        // A project with no entry in counts shows zero appointments.
        val count = counts[project.id] ?: 0
        ProjectRow(
            project = project,
            appointmentCount = count,
            onSelect = remember(onSelect, project) { { onSelect(project) } },
            onEdit = remember(onEdit, project) { { onEdit(project) } },
            onMore = onMore?.let { action -> remember(action, project) { { action(project) } } },
        )
    }
}
