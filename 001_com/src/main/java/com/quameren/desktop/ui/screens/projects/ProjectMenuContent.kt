/*
 * Fills a dropdown with one item per project. Clicking an item stores that project's id as the
 * selection and closes the menu through shared mutable state.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.domain.models.Project

private class ProjectMenuContent(
    private val projects: List<Project>,
    private val selectedId: MutableState<String?>,
    private val menuOpen: MutableState<Boolean>
) {
    @Composable
    fun addProjectItems(scope: ColumnScope) {
        // Each click handler is remembered with its project as the key, so recompositions reuse it
        // until that project value changes.
        projects.forEach { project ->
            DropdownMenuItem(
                text = { projectMenuLabel(project) },
                onClick = remember (project) { { selectProject(project, selectedId, menuOpen) } })
        }
    }

    private fun selectProject(project: Project, selectedId: MutableState<String?>, menuOpen: MutableState<Boolean>) {
        selectedId.value = project.id
        menuOpen.value = false
    }
}
