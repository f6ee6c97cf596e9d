/*
 * Renders a horizontally scrolling strip of workflow tabs, followed by an add button, with a
 * confirmation dialog for deleting a workflow and faded edges that hint at tabs scrolled out of
 * view. WorkflowTabBar owns two pieces of state: the tab waiting for delete confirmation and the
 * scroll position. It draws each tab through WorkflowTab and passes a delete callback only to the
 * selected tab, and only while that tab is not running. Pressing delete stores the tab, which
 * shows the dialog, and confirming passes that tab's id to onDeleteTab. A Canvas drawn over the
 * row reads the scroll position to decide which edge fades to draw.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipIconButton
import com.quameren.desktop.ui.spotlight.spotlightTarget
import com.quameren.desktop.ui.screens.builder.WorkflowTabState
import com.quameren.desktop.ui.theme.AccentColor

/**
 * A null selectedWorkflowId, or an id that matches no tab, leaves every tab unselected.
 * onDeleteTab defaults to a no-op, so confirming a delete then only closes the dialog.
 */
@Composable
fun WorkflowTabBar(
    tabs: List<WorkflowTabState>,
    selectedWorkflowId: String?,
    onTabSelected: (String) -> Unit,
    onAddTab: () -> Unit,
    onDeleteTab: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Holds the whole tab, not just its id, so the dialog can show the workflow name. A null value
    // means no dialog is shown.
    var tabToDelete by remember { mutableStateOf<WorkflowTabState?>(null) }
    // The Row's horizontalScroll and the Canvas fades share this state, so the fades follow the
    // current scroll offset.
    val scrollState = rememberScrollState()
    // This colour is read here in composable scope because MaterialTheme cannot be read inside the
    // Canvas draw lambda.
    val fadeEdgeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)

    // Dismissing the dialog or pressing Cancel only clears tabToDelete. Confirming clears it first
    // and then calls onDeleteTab with the captured tab's id, so the dialog closes even if the tab
    // list changes afterwards.
    tabToDelete?.let { tab ->
        AlertDialog(
            onDismissRequest = { tabToDelete = null },
            title = { Text("Delete workflow?") },
            text = {
                Text(
                    "Delete \"${tab.workflow.name}\"? This removes the workflow definition " +
                        "and pinned artifact bindings. Run output folders are not deleted.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        tabToDelete = null
                        onDeleteTab(tab.workflowId)
                    },
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { tabToDelete = null }) {
                    Text("Cancel")
                }
            },
        )
    }

    // The Box lets the Canvas overlay sit exactly over the scrollable row by using
    // matchParentSize.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("workflow_tab_bar")
            .spotlightTarget("builder_workflow_tabs"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The add button is inside the scrolling row, so it follows the last tab and can scroll
        // out of view with the tabs.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Selection is decided by id equality, so if two tabs share an id, both are drawn as
            // selected.
            tabs.forEach { tab ->
                val isSelected = tab.workflowId == selectedWorkflowId
                // Passing a null onDelete hides the delete button. Only the selected, non-running
                // tab gets a callback, so a running workflow cannot be deleted from this bar.
                WorkflowTab(
                    name = tab.workflow.name,
                    isSelected = isSelected,
                    isRunning = tab.isRunning,
                    onClick = { onTabSelected(tab.workflowId) },
                    onDelete =
                        if (isSelected && !tab.isRunning) {
                            { tabToDelete = tab }
                        } else {
                            null
                        },
                    modifier = Modifier.testTag("workflow_tab_${tab.workflowId}"),
                )
            }
            TooltipIconButton(
                onClick = onAddTab,
                tooltip = "Create new workflow",
                modifier =
                    Modifier
                        .size(32.dp)
                        .testTag("add_workflow_tab_button"),
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }

        }

        // Fade the edges where more tabs are scrolled out of view.
        Canvas(modifier = Modifier.matchParentSize()) {
            // The fade is 24dp wide but is capped at half the bar width so the two gradients never
            // overlap. For example, at a density of 1 and a bar 40px wide, fadeWidth is min(24,
            // 20) = 20px.
            val fadeWidth = 24.dp.toPx().coerceAtMost(size.width / 2f)
            val height = size.height

            // The left fade is drawn only after the row has been scrolled away from its start.
            if (scrollState.value > 0) {
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors = listOf(fadeEdgeColor, Color.Transparent),
                            startX = 0f,
                            endX = fadeWidth,
                        ),
                    topLeft = Offset.Zero,
                    size = Size(fadeWidth, height),
                )
            }
            // The right fade is drawn only while content remains beyond the right edge. When every
            // tab fits, maxValue and value are both 0, so neither fade is drawn.
            if (scrollState.value < scrollState.maxValue) {
                // This gradient runs from transparent to the fade colour, so it is darkest at the
                // bar's right edge.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors = listOf(Color.Transparent, fadeEdgeColor),
                            startX = size.width - fadeWidth,
                            endX = size.width,
                        ),
                    topLeft = androidx.compose.ui.geometry.Offset(size.width - fadeWidth, 0f),
                    size = Size(fadeWidth, height),
                )
            }
        }
    }
}

/**
 * Draws one tab: a rounded, clickable pill holding an optional spinner, the name and an optional
 * delete button, with a 3dp strip underneath.
 */
@Composable
private fun WorkflowTab(
    name: String,
    isSelected: Boolean,
    isRunning: Boolean,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // IntrinsicSize.Max makes the column exactly as wide as the pill, so the underline's
    // fillMaxWidth matches the tab instead of stretching across the scrolling row.
    Column(
        modifier = modifier.width(IntrinsicSize.Max),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Clipping comes before clickable, so the click ripple stays inside the rounded shape. The
        // outer padding leaves a small gap between neighbouring tabs.
        Surface(
            modifier =
                Modifier
                    .padding(horizontal = 2.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = if (isSelected) MaterialTheme.colorScheme.outlineVariant else Color.Transparent,
            tonalElevation = if (isSelected) 2.dp else 0.dp,
            shadowElevation = if (isSelected) 1.dp else 0.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A small spinner appears before the name while the workflow runs.
                if (isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                    )
                }
                // Long names are cut to one line within 120dp and end with an ellipsis.
                Text(
                    text = name,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 120.dp),
                )
                // The delete button appears only when the parent supplies a callback.
                if (onDelete != null) {
                    TooltipIconButton(
                        onClick = onDelete,
                        tooltip = "Delete workflow",
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
        // Unselected tabs get a Spacer of the same 3dp height, so every tab stays the same height
        // and the row does not shift when the selection changes.
        if (isSelected) {
            Box(
                modifier =
                    Modifier
                        .padding(horizontal = 2.dp)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(
                            color = AccentColor,
                            shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp),
                        ),
            )
        } else {
            Spacer(modifier = Modifier.height(3.dp))
        }
    }
}
