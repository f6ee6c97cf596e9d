package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardDescriptor

// One tab of the dashboard browser: a right-click menu, the tab label and a selection bar below it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DashboardBrowserTab(
    dashboard: DashboardDescriptor,
    selected: Boolean,
    onSelect: () -> Unit,
    onRename: () -> Unit,
    onOpenSettings: () -> Unit,
    onDelete: () -> Unit,
    onShowRunHealth: () -> Unit,
) {
    // The right-click menu wraps the whole column, so it opens from anywhere on the tab, including
    // the accent bar. It carries settings and run health, which the overflow menu below lacks.
    ContextMenuArea(items = { buildContextMenu(onRename, onOpenSettings, onDelete, onShowRunHealth, dashboard) }) {
        Column(
            modifier = Modifier.fillMaxHeight().padding(top = 4.dp, end = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Width is held between 132 and 236 dp so long titles ellipsize instead of widening
            // the tab. The test tag is keyed by dashboard id, so each tab is found by id. A
            // selected tab gets the surface colour plus a border, and an unselected one gets an
            // outlineVariant fill with no border.
            Surface(
                onClick = onSelect,
                modifier = Modifier
                    .height(40.dp)
                    .widthIn(min = 132.dp, max = 236.dp)
                    .testTag(DashboardTestTags.tabTag(dashboard.id)),
                shape = RoundedCornerShape(9.dp),
                color = if (selected) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.outlineVariant,
                border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null,
            ) {
                Row(
                    modifier = Modifier.fillMaxHeight()
                        .padding(start = 9.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The weight makes the title take only the space left over, so the actions
                    // button is never pushed out of the tab.
                    Text(
                        text = dashboard.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Each tab keeps its own open/closed flag, and it starts closed on first
                    // composition.
                    var expanded by remember { mutableStateOf(false) }
                    // The Box gives the DropdownMenu the icon button as its anchor, so the menu
                    // opens beside that button.
                    Box {
                        IconButton(
                            onClick = { expanded = true },
                            modifier = Modifier.size(20.dp),
                        ) { Icon(Icons.Default.MoreVert, contentDescription = "Dashboard actions", modifier = Modifier.size(14.dp)) }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            // The menu is closed before the callback runs, so it is dismissed
                            // whichever action follows.
                            DropdownMenuItem(text = { Text("Rename") }, onClick = { expanded = false; onRename() })
                            DropdownMenuItem(text = { Text("Delete") }, onClick = { expanded = false; onDelete() })
                        }
                    }
                }
            }
            // Active/selected accent line at the tab foot.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .height(2.dp)
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent),
            )
        }
    }
}

/**
 * The title is inserted inside single quotes exactly as given. The id names the existing dashboard
 * to change, and trimIndent strips the shared source indentation.
 */
fun improveDashboardPrompt(title: String, dashboardId: String): String =
    """
    In my open Tarnwell project, improve the '$title' dashboard (dashboardId: $dashboardId).

    First inspect the project plan, workflows, Project DB tables and representative records, workflow outputs, run history, Automations, and this dashboard's existing source. Use what you find to understand what this project does and which results matter to me.

    Build a polished dashboard tailored to this project's real data and workflows. Choose useful charts, tables, summaries, and filters: for example, price and trend charts for stock workflows, or ticket tables, status breakdowns, and backlog trends for Zendesk workflows. These are examples, not required sections; include only what fits the available data. Keep useful existing content and make missing or stale data clear without inventing values: show when the data was last updated and whether the latest run behind it succeeded. Ask me if the desired result is unclear.

    Build, preview, and activate the updated dashboard. Tell me what changed and whether anything still needs my input.
    """.trimIndent()

/**
 * This takes no id because the dashboard does not exist yet. The text has the assistant obtain one
 * from create_dashboard and reuse it for every later call.
 */
fun createDashboardPrompt(): String = """
    In my open Tarnwell project, build a new dashboard.

    First inspect the project plan, workflows, Project DB tables and representative records, workflow outputs, run history, and Automations. Use what you find to understand what this project does and which results matter to me.

    Call create_dashboard with a short title that says what the dashboard shows, and use the dashboardId it returns for every later call. Leave the built-in Run health dashboard as it is.

    Choose useful charts, tables, summaries, and filters: for example, price and trend charts for stock workflows, or ticket tables, status breakdowns, and backlog trends for Zendesk workflows. These are examples, not required sections; include only what fits the available data. Make missing or stale data clear without inventing values: show when the data was last updated and whether the latest run behind it succeeded. Ask me if the desired result is unclear.

    Build, preview, and activate the dashboard. Tell me what it shows and whether anything still needs my input.
    """.trimIndent()
