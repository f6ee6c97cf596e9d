/*
 * Draws a collapsible "Details" section: a clickable header whose icon and accessibility state
 * follow detailsExpanded, and, when expanded, a divider followed by the document details as
 * selectable markdown. The expanded state is not kept here. A click sends the negated flag to the
 * view model, and the section changes only when the caller recomposes this with the new
 * detailsExpanded value.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.plan.PlanViewModel

internal class ProjectDetailsToggle(private val viewModel: PlanViewModel, private val detailsExpanded: Boolean, private val question: ProjectDocument) {
    @Composable
    fun drawDetailsToggle() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("project-details-toggle")
                    .clickable(role = Role.Button) { viewModel.setPowerSaving(!detailsExpanded) }
                    .semantics { stateDescription = if (detailsExpanded) "Expanded" else "Collapsed" }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Details",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                Icon(
                    imageVector = if (detailsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                )
            }
            if (detailsExpanded) {
                HorizontalDivider()
                // The details can be selected and copied only while expanded, because nothing is
                // composed when collapsed.
                SelectionContainer(
                    modifier = Modifier
                        .padding(18.dp)
                        .testTag("project-details-content"),
                ) {
                    DetailsBody(question).drawDetailsBody()
                }
            }
        }
    }
}
