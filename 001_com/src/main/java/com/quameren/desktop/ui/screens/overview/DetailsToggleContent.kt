/*
 * Builds a collapsible Details section: a full-width clickable header row and, only while
 * expanded, a divider and the selectable document details. The expanded flag is a fixed
 * constructor value, so the section never flips itself. A click reports the opposite value to the
 * view model, and the arrow and body change only when the caller composes a new instance with the
 * new flag. Test tags mark the header row and the body so tests can find them.
 */
package com.quameren.desktop.ui.screens.overview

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
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.ProjectDocument

internal class DetailsToggleContent(
    private val viewModel: PlanViewModel,
    private val expanded: Boolean,
    private val document: ProjectDocument,
) {
    @Composable
    fun content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Role.Button and the state description let accessibility services announce the row as
            // a button that is Expanded or Collapsed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("project-details-toggle")
                    .clickable(role = Role.Button) { toggleExpanded(viewModel, expanded) }
                    .semantics { describeState(expanded, this) }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes all spare width, which pushes the arrow icon to the far end of
                // the row.
                Text(
                    "Details",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Decorative, so contentDescription is null; the row's state description already
                // carries the state. ExpandLess shows while open and ExpandMore while closed.
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
            }
            // While collapsed, neither the divider nor the details are composed.
            if (expanded) {
                HorizontalDivider()
                SelectionContainer(
                    modifier = Modifier
                        .padding(18.dp)
                        .testTag("project-details-content"),
                ) {
                    DetailsContentText(document).content()
                }
            }
        }
    }

    /**
     * The parameters shadow the fields with the same values; with expanded true it sends false,
     * and with false it sends true.
     */
    private fun toggleExpanded(viewModel: PlanViewModel, expanded: Boolean) {
        viewModel.setPowerSaving(!expanded)
    }

    private fun describeState(expanded: Boolean, receiver: SemanticsPropertyReceiver) {
        receiver.stateDescription = if (expanded) "Expanded" else "Collapsed"
    }
}
