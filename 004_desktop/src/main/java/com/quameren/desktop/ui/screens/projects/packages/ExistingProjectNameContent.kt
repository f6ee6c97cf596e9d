/*
 * Shows an existing project's name as plain Material 3 Text, reading only the name field of the
 * project.
 */
package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.Project

@Composable
private fun ExistingProjectNameContent(project: Project) = Text(project.name)
