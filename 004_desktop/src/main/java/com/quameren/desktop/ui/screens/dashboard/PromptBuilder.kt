/*
 * Builds the dashboard screen's toolbar: a scrolling strip of dashboard tabs, a row with
 * navigation and status controls, and inline panels for renaming and deleting. The toolbar's panel
 * state lives in remember slots keyed on managementKey. Create, rename, delete and run-health
 * requests go out through callbacks that return Result, and any failure is shown as text in a
 * panel or on the status line. Tabs write the id of the tab whose menu is open into a shared
 * MutableState, and DashboardSwingSurface shrinks the embedded Swing panel to zero size when it is
 * hidden or a tour is running. The top-level helpers build the status text, the AI prompts, the
 * next default dashboard name, the context menu and the Swing web panel, and they wrap panel and
 * session calls under the internal names the screen uses.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardProjectSessionState
import com.quameren.desktop.dashboard.DashboardWebViewSnapshot
import com.quameren.desktop.ui.navigation.AiConnectionPillSlot
import com.quameren.desktop.ui.navigation.TooltipComponents
import com.quameren.desktop.ui.spotlight.spotlightTarget
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import com.quameren.desktop.dashboard.DashboardServerSession
import javax.swing.JComponent
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.SwingPanel
import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.DashboardWebPanel
import com.quameren.desktop.ui.spotlight.TourLocals
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * PromptBuilder holds only the toolbar composable and its three glyph icons; every other function
 * here is top level.
 */
object PromptBuilder {
    /**
     * Each action closes or swaps panels before it calls out, so at most one of the rename and
     * delete panels is open at any time. On success a Result callback updates the panel state. On
     * failure it stores the exception message, or a fixed fallback when the message is null, in
     * the panel's error or in the status line.
     */
    @Composable
    fun DashboardToolbar(
        dashboards: List<DashboardDescriptor>,
        selectedDashboard: DashboardDescriptor,
        webState: DashboardWebViewSnapshot,
        sessionState: DashboardProjectSessionState,
        catalogError: String?,
        managementKey: Any,
        onSelectDashboard: (String) -> Unit,
        onCreateDashboard: (String) -> Result<DashboardDescriptor>,
        onRenameDashboard: (String, String) -> Result<DashboardDescriptor>,
        onDeleteDashboard: (String) -> Result<Unit>,
        onShowRunHealth: () -> Result<Unit> = { Result.success(Unit) },
        onBack: () -> Unit,
        onForward: () -> Unit,
        onRefresh: () -> Unit,
        onOpenPublish: () -> Unit,
        onOpenSettings: () -> Unit,
        onCopyAiPrompt: () -> Unit,
        openTabMenu: MutableState<String?>,
    ) {
        // All six slots are keyed on managementKey. A new key throws away an open panel, the typed
        // rename text, the errors and the status message.
        var renameTargetId by remember(managementKey) { mutableStateOf<String?>(null) }
        var renameText by remember(managementKey) { mutableStateOf("") }
        var renameError by remember(managementKey) { mutableStateOf<String?>(null) }
        var deleteTargetId by remember(managementKey) { mutableStateOf<String?>(null) }
        var deleteError by remember(managementKey) { mutableStateOf<String?>(null) }
        // When messages is set, it replaces the normal status line and shows in the error color;
        // it holds failures from create and run health.
        var messages by remember(managementKey) { mutableStateOf<String?>(null) }

        // Closes the rename and delete panels and clears their errors and the status message.
        fun closeManagementPanels() {
            renameTargetId = null
            renameError = null
            deleteTargetId = null
            deleteError = null
            messages = null
        }

        // The id list resolves the panel targets and also keys the LaunchedEffect, so a change in
        // the listed ids runs the cleanup again.
        val dashboardIds = dashboards.map { it.id }
        // The target is looked up by id on each composition. If the id is no longer listed, this
        // is null and the panel is not drawn, even before the effect clears the id.
        val renameTargetDescriptor = dashboards.firstOrNull { it.id == renameTargetId }
        val deleteTargetDescriptor = dashboards.firstOrNull { it.id == deleteTargetId }
        // With only one dashboard listed, no tab gets a delete action, so the list can never be
        // emptied from this toolbar.
        val hasMultipleDashboards = dashboards.size > 1
        // Run health is offered from the tabs only while no built-in dashboard is listed.
        val noBuiltInDashboards = dashboards.none { it.isBuiltIn }
        // The add button is enabled only while this count is below 5. For example, four custom
        // tabs plus one built-in tab leave it enabled; five custom tabs disable it.
        val customDashboardCount = dashboards.count { !it.isBuiltIn }

        // Drop panel targets whose dashboards are no longer listed.
        LaunchedEffect(managementKey, dashboardIds) {
            // A null target is never in the list, so it stays null; only stale ids get cleared.
            if (renameTargetId !in dashboardIds) renameTargetId = null
            if (deleteTargetId !in dashboardIds) deleteTargetId = null
        }

        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .horizontalScroll(rememberScrollState())
                            .testTag("dashboard-tab-strip")
                            .spotlightTarget("dashboard_tabs"),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        dashboards.forEach { dashboard ->
                            val selected = dashboard.id == selectedDashboard.id
                            // Selecting a tab always closes open panels, but clicking the tab that
                            // is already selected does not call onSelectDashboard again.
                            val onSelect = {
                                closeManagementPanels()
                                if (dashboard.id != selectedDashboard.id) {
                                    onSelectDashboard(dashboard.id)
                                }
                            }
                            // Built-in dashboards get a null rename action, so neither the
                            // dropdown nor the right-click menu offers rename for them.
                            val onRename: (() -> Unit)? = if (dashboard.isBuiltIn) null else {
                                {
                                    deleteTargetId = null
                                    deleteError = null
                                    messages = null
                                    renameTargetId = dashboard.id
                                    // The field is filled with the current title so the user edits
                                    // it rather than starting from empty.
                                    renameText = dashboard.title
                                    renameError = null
                                }
                            }
                            // The settings action is attached only to the selected tab when it is
                            // not built-in, and it reuses the toolbar's onOpenSettings.
                            val onSettings: (() -> Unit)? =
                                if (dashboard.id == selectedDashboard.id && !dashboard.isBuiltIn) onOpenSettings else null
                            // Once more than one dashboard is listed, every tab gets delete,
                            // built-in ones included. For a built-in tab, the menus and the
                            // confirmation say Remove instead.
                            val onDelete: (() -> Unit)? = if (!hasMultipleDashboards) null else {
                                {
                                    renameTargetId = null
                                    renameError = null
                                    messages = null
                                    deleteTargetId = dashboard.id
                                    deleteError = null
                                }
                            }
                            // Every tab gets this action while no built-in dashboard is listed; as
                            // soon as one is listed, no tab does.
                            val onRunHealth: (() -> Unit)? = if (!noBuiltInDashboards) null else {
                                {
                                    closeManagementPanels()
                                    // Only failure is handled here; on success the panels simply
                                    // stay closed.
                                    onShowRunHealth().onFailure {
                                        messages = it.message ?: "Run health could not be shown."
                                    }
                                }
                            }
                            // The shared openTabMenu goes to each tab so the tab can report when
                            // its menu is open.
                            DashboardTab(
                                dashboard,
                                selected,
                                onSelect,
                                onRename,
                                onSettings,
                                onDelete,
                                onRunHealth,
                                openTabMenu,
                            )
                        }
                        // Asks for a dashboard under the first free default name. On success the
                        // rename panel opens on the new dashboard so the user can name it straight
                        // away.
                        IconButton(
                            onClick = {
                                closeManagementPanels()
                                onCreateDashboard(nextDashboardName(dashboards)).onSuccess {
                                    renameTargetId = it.id
                                    renameText = it.title
                                }.onFailure {
                                    messages = it.message ?: "The dashboard could not be created."
                                }
                            },
                            modifier = Modifier
                                .size(38.dp)
                                .testTag("dashboard-add-tab"),
                            enabled = customDashboardCount < 5,
                        ) {
                            // The "+" glyph dims to the variant color once the limit of five
                            // custom dashboards disables the button.
                            Text(
                                "+",
                                color = if (customDashboardCount < 5) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .spotlightTarget("dashboard_tools"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Back and forward are enabled from the snapshot's history flags; refresh is
                    // disabled while a page is loading.
                    IconButton(onClick = onBack, enabled = webState.canGoBack) { BackIcon() }
                    IconButton(onClick = onForward, enabled = webState.canGoForward) { ForwardIcon() }
                    Box {
                        IconButton(onClick = onRefresh, enabled = !webState.loading) { RefreshIcon() }
                        // A small dot in the top-right corner of the refresh button shows that a
                        // run finished since the dashboard was last rendered.
                        if (sessionState.runCompletedSinceRender) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small),
                            )
                        }
                    }
                    // The status text is chosen in this order: the local message, then the catalog
                    // error cut to 120 characters, then the page status. For example, catalogError
                    // "timeout" with no message shows "Dashboard list unavailable: timeout".
                    val status = messages
                        ?: catalogError?.let { "Dashboard list unavailable: " + it.take(120) }
                        ?: buildStatusText(webState, sessionState)
                    // The error color is used whenever the text comes from either of the first two
                    // sources.
                    val statusColor = if (messages == null && catalogError == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
                    Text(
                        text = status,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = statusColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Both kinds of dashboard call onCopyAiPrompt; only the label and the tooltip
                    // differ for built-in ones.
                    TooltipComponents.tooltipButton(
                        onClick = onCopyAiPrompt,
                        text = if (selectedDashboard.isBuiltIn) {
                            "Run health is built into Velora. Copy a sample prompt that asks your AI to build a new dashboard for this project"
                        } else {
                            "Copy a sample prompt, then tailor it in your AI app to describe the charts, tables, and results you want"
                        },
                    ) {
                        Text(if (selectedDashboard.isBuiltIn) "New dashboard prompt" else "Copy AI prompt")
                    }
                    // The settings and publish buttons appear only for custom dashboards.
                    if (!selectedDashboard.isBuiltIn) {
                        TooltipComponents.tooltipOutlinedButton(
                            onClick = onOpenSettings,
                            text = "Parameters and permissions: this dashboard's settings, secrets and what it may do on this computer",
                        ) {
                            Text("⚙", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = onOpenPublish) {
                            Text("↑", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    AiConnectionPillSlot()
                }
                if (renameTargetDescriptor != null) {
                    // The three lambdas passed in order edit, submit and cancel. Editing keeps at
                    // most 60 characters and clears any earlier error.
                    DashboardDetails(
                        renameTargetDescriptor,
                        renameText,
                        renameError,
                        { value: String ->
                            renameText = value.take(60)
                            renameError = null
                        },
                        {
                            // Submits the trimmed text and does no other check here. Success
                            // closes the panel; failure keeps it open with the message so the user
                            // can try again.
                            onRenameDashboard(renameTargetDescriptor.id, renameText.trim()).onSuccess {
                                renameTargetId = null
                                renameError = null
                            }.onFailure {
                                renameError = it.message ?: "The dashboard could not be renamed."
                            }
                        },
                        {
                            // Cancel closes only the rename panel; the delete panel and the status
                            // message are left as they are.
                            renameTargetId = null
                            renameError = null
                        },
                    )
                }
                if (deleteTargetDescriptor != null) {
                    DeleteDashboardConfirmation(
                        deleteTargetDescriptor,
                        deleteError,
                        {
                            // On success the target is cleared here. The LaunchedEffect would also
                            // drop it once the id leaves the list. On failure the error text
                            // replaces the warning.
                            onDeleteDashboard(deleteTargetDescriptor.id).onSuccess {
                                deleteTargetId = null
                                deleteError = null
                            }.onFailure {
                                deleteError = it.message ?: "The dashboard could not be deleted."
                            }
                        },
                        {
                            deleteTargetId = null
                            deleteError = null
                        },
                    )
                }
            }
        }
    }

    /**
     * The three navigation icons are single text characters drawn in the on-surface-variant color.
     */
    @Composable
    private fun BackIcon() {
        Text("<", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    @Composable
    private fun ForwardIcon() {
        Text(">", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    @Composable
    private fun RefreshIcon() {
        Text("R", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

}

// One tab of the dashboard browser: a right-click menu, the tab label and a selection bar below it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DashboardTab(
    dashboard: DashboardDescriptor,
    selected: Boolean,
    onSelect: () -> Unit,
    onRename: (() -> Unit)?,
    onOpenSettings: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onShowRunHealth: (() -> Unit)?,
    openMenu: MutableState<String?>,
) {
    // The context-menu state is remembered per tab so that its Open status can feed menuShown
    // below.
    val contextMenu = remember { ContextMenuState() }
    // The right-click items come from the same nullable actions as the dropdown; settings and run
    // health appear only in the right-click menu.
    ContextMenuArea(items = { buildContextMenu(onRename, onOpenSettings, onDelete, onShowRunHealth, dashboard) }, state = contextMenu) {
        Column(
            modifier = Modifier.fillMaxHeight().width(IntrinsicSize.Max).padding(top = 4.dp, end = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tab width stays between 132 and 236 dp, and a longer title is cut with an ellipsis
            // by the text below.
            Surface(
                onClick = onSelect,
                modifier = Modifier
                    .height(40.dp)
                    .widthIn(min = 132.dp, max = 236.dp)
                    .testTag(DashboardTabKeys.tabIdFor(dashboard.id)),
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
                    Text(
                        text = dashboard.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Each tab keeps its own expanded flag; opening one tab's dropdown does not
                    // touch another tab's flag.
                    var expanded by remember { mutableStateOf(false) }
                    // The web panel is drawn above Compose's popups, so the screen hides it while
                    // this tab's menu (when it has items) or right-click menu is open.
                    val menuShown = (expanded && (onRename != null || onDelete != null)) ||
                        contextMenu.status is ContextMenuState.Status.Open
                    // The effect is keyed on menuShown. When menuShown turns true, this tab writes
                    // its id. When it turns false or the tab leaves composition, onDispose clears
                    // the shared value only if it still holds this tab's id, so a tab closing its
                    // menu does not clear another tab's entry.
                    DisposableEffect(menuShown) {
                        if (menuShown) openMenu.value = dashboard.id
                        onDispose { if (openMenu.value == dashboard.id) openMenu.value = null }
                    }
                    Box {
                        IconButton(
                            onClick = { expanded = true },
                            modifier = Modifier.size(20.dp),
                        ) { Icon(Icons.Default.MoreVert, contentDescription = "Dashboard actions", modifier = Modifier.size(14.dp)) }
                        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            // Each item closes the dropdown before running its action, so the
                            // shared open-menu id is released as the action starts.
                            onRename?.let { DropdownMenuItem(text = { Text("Rename") }, onClick = { expanded = false; it() }) }
                            onDelete?.let { DropdownMenuItem(text = { Text("Delete") }, onClick = { expanded = false; it() }) }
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
 * Fills the title and id into the prompt text without escaping them, so quotes in a title appear
 * as they are. trimIndent removes the literal's common leading indentation and its blank first and
 * last lines.
 */
fun improveDashboardPrompt(title: String, dashboardId: String): String =
    """
    In my open Tarnwell project, improve the '$title' dashboard (dashboardId: $dashboardId).

    First inspect the project plan, workflows, Project DB tables and representative records, workflow outputs, run history, Automations, and this dashboard's existing source. Use what you find to understand what this project does and which results matter to me.

    Build a polished dashboard tailored to this project's real data and workflows. Choose useful charts, tables, summaries, and filters: for example, price and trend charts for stock workflows, or ticket tables, status breakdowns, and backlog trends for Zendesk workflows. These are examples, not required sections; include only what fits the available data. Keep useful existing content and make missing or stale data clear without inventing values: show when the data was last updated and whether the latest run behind it succeeded. Ask me if the desired result is unclear.

    Build, preview, and activate the updated dashboard. Tell me what changed and whether anything still needs my input.
    """.trimIndent()

/**
 * Unlike the improve prompt, this one takes no arguments and tells the AI to take the dashboard id
 * from the create_dashboard call.
 */
fun createDashboardPrompt(): String = """
    In my open Tarnwell project, build a new dashboard.

    First inspect the project plan, workflows, Project DB tables and representative records, workflow outputs, run history, and Automations. Use what you find to understand what this project does and which results matter to me.

    Call create_dashboard with a short title that says what the dashboard shows, and use the dashboardId it returns for every later call. Leave the built-in Run health dashboard as it is.

    Choose useful charts, tables, summaries, and filters: for example, price and trend charts for stock workflows, or ticket tables, status breakdowns, and backlog trends for Zendesk workflows. These are examples, not required sections; include only what fits the available data. Make missing or stale data clear without inventing values: show when the data was last updated and whether the latest run behind it succeeded. Ask me if the desired result is unclear.

    Build, preview, and activate the dashboard. Tell me what it shows and whether anything still needs my input.
    """.trimIndent()

/**
 * Shown as a strip in the error-container color with a title, an explanation and two buttons. A
 * non-null error replaces the explanation and is drawn in the error color; built-in dashboards are
 * worded as Remove.
 */
@Composable
private fun DeleteDashboardConfirmation(
    dashboard: DashboardDescriptor,
    error: String?,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    val builtIn = dashboard.isBuiltIn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("dashboard-inline-delete"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // For example, a failed delete of a custom dashboard shows the failure text instead of the
        // list of what will be removed.
        val message = error
            ?: if (builtIn) "Runs and their history stay in each workflow's run folders. To show it again, right-click any dashboard tab."
            else "Its source, builds, settings, permissions, and render cache will be removed."
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (builtIn) "Remove ${dashboard.title}?" else "Delete ${dashboard.title}?",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                message,
                style = MaterialTheme.typography.labelSmall,
                color = if (error == null) MaterialTheme.colorScheme.onErrorContainer
                else MaterialTheme.colorScheme.error,
            )
        }
        TextButton(onClick = onCancel) { Text("Cancel") }
        TextButton(onClick = onDelete) { Text(if (builtIn) "Remove" else "Delete") }
    }
}

// Picks the first default name that no existing dashboard title uses, ignoring case and surrounding blanks.
fun nextDashboardName(dashboards: List<DashboardDescriptor>): String {
    // Titles are trimmed and lowercased, so an existing " dashboard " takes the name "Dashboard".
    val used = dashboards.map { it.title.trim().lowercase() }.toSet()
    // The candidates, in order, are "Dashboard", then "Dashboard 2" through "Dashboard 6": six
    // names in all.
    val candidates = listOf("Dashboard") + (2..6).map { "Dashboard $it" }
    // For example, existing titles "Dashboard" and "dashboard 2" give "Dashboard 3". If all six
    // are taken, the result is "New dashboard", whether or not that title is already used.
    return candidates.firstOrNull { it.lowercase() !in used } ?: "New dashboard"
}

/**
 * Hosts the Swing component for one server session, and builds it again when the session token
 * changes.
 */
@Composable
fun DashboardServerSurface(
    server: DashboardServerSession,
    factory: (DashboardServerSession) -> JComponent,
    background: Color,
    modifier: Modifier = Modifier,
    hidden: Boolean = false,
) {
    // Keying on sessionToken discards the old subtree when the token changes, so SwingPanel is
    // created again with a new component from the factory.
    key(server.sessionToken) {
        // The lambda is remembered per factory and server, so recompositions pass SwingPanel the
        // same factory instance.
        val panel = remember(factory, server) { { factory(server) } }
        DashboardSwingSurface(factory = panel, background = background, modifier = modifier, hidden = hidden)
    }
}

@Composable
fun DashboardSwingSurface(
    factory: () -> JComponent,
    background: Color,
    modifier: Modifier = Modifier,
    hidden: Boolean = false,
) {
    // When no tour state is provided, the tour counts as inactive.
    val store = TourLocals.LocalTourState.current
    val isTourActive = store?.tourState?.value?.isActive == true
    // matchParentSize sizes the panel to the Box without adding to the Box's own measured size.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // While a tour is active, or a menu of the screen is open (the panel is drawn above
        // Compose's popups), the Swing panel is collapsed to zero size.
        SwingPanel(
            background = background,
            factory = factory,
            modifier = if (isTourActive || hidden) Modifier.size(0.dp) else Modifier.matchParentSize(),
        )
    }
}

/**
 * The status text is chosen in order. Loading with no metadata gives "Loading <page>…". Any error
 * gives the error text. No metadata gives the page alone. Otherwise the page, data time, render
 * time and source are joined by " · ", for example "Sales · data 9:05 AM · rendered 9:06 AM ·
 * fresh".
 */
private fun DashboardWebViewSnapshot.statusText(panelState: DashboardProjectSessionState): String {
    val metadata = panelState.metadata
    // A reload while metadata already exists falls through, so the last render details stay
    // visible during loading.
    if (loading && metadata == null) return "Loading $page…"
    error?.let { return it }
    if (metadata == null) return page
    // Uses the short localized time in the system zone with no date, so a render from an earlier
    // day shows only its time of day.
    val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
    val renderedAt = formatter.format(metadata.renderedAt)
    val dataText = when (val dataAsOf = metadata.dataAsOf) {
        is DataAsOf.Known -> "data ${formatter.format(dataAsOf.instant)}"
        DataAsOf.Unknown -> "data time unknown"
    }
    // A missing render source reads as "fresh"; otherwise the source's name is shown in lowercase.
    val source = panelState.renderSource?.name?.lowercase() ?: "fresh"
    return "$page · $dataText · rendered $renderedAt · $source"
}

/**
 * These null-safe panel extensions do nothing when no panel is stored.
 */
private fun DashboardWebPanel?.pause() {
    this?.goBack()
}

private fun DashboardWebPanel?.resume() {
    this?.goForward()
}

/**
 * The click is tracked first, and tracked even when no panel exists; the refresh runs only when a
 * panel is present.
 */
private fun DashboardSession.refreshPreview(panelState: MutableState<DashboardWebPanel?>) {
    trackRefreshClicked()
    panelState.value?.refresh()
}

/**
 * The session's automation is notified before the dialog flag is raised.
 */
private fun DashboardSession.showFiltersDialog(showFilters: MutableState<Boolean>) {
    automation.notifyDialogOpened()
    showFilters.value = true
}

private fun DashboardWebPanel?.rename() {
    this?.openSettings()
}

private fun dismissDashboardDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * All five dialog fields are reset to null together.
 */
private fun clearDialogState(
    name: MutableState<String?>,
    prompt: MutableState<String?>,
    visibility: MutableState<String?>,
    appType: MutableState<String?>,
    category: MutableState<String?>,
) {
    name.value = null
    prompt.value = null
    visibility.value = null
    appType.value = null
    category.value = null
}

/**
 * Creates the web panel for the server session's URL. The panel writes each snapshot it reports
 * into snapshot and sends page views to a PageViewRecorder for the session. It is stored in
 * panelState before being returned, so the panel helpers can reach it afterwards.
 */
private fun dashboardSwingFactory(
    session: DashboardSession,
    snapshot: MutableState<DashboardWebViewSnapshot>,
    panelState: MutableState<DashboardWebPanel?>,
    serverSession: DashboardServerSession,
): JComponent = DashboardWebPanel(
    serverSession.buildUrl(),
    { value ->
        snapshot.value = value
    },
    PageViewRecorder(session)::invoke,
    session.callbacks,
    session.throttle,
).also { panelState.value = it }

/**
 * Items appear in the order rename, parameters, delete, run health, each only when its action is
 * non-null. The delete label reads "Remove Run health" for any built-in dashboard.
 */
private fun buildContextMenu(
    onRename: (() -> Unit)?,
    onParameters: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onRunHealth: (() -> Unit)?,
    descriptor: DashboardDescriptor,
): List<ContextMenuItem> = buildList {
    onRename?.let { add(ContextMenuItem("Rename dashboard", it)) }
    onParameters?.let { add(ContextMenuItem("Parameters and permissions", it)) }
    onDelete?.let {
        val label = if (descriptor.isBuiltIn) "Remove Run health" else "Delete dashboard"
        add(ContextMenuItem(label, it))
    }
    onRunHealth?.let { add(ContextMenuItem("Show Run health", it)) }
}

// The status line under the tabs: the web panel's page, data time and render source.
private fun buildStatusText(webState: DashboardWebViewSnapshot, sessionState: DashboardProjectSessionState): String =
    webState.statusText(sessionState)

// The dashboard screen's names for the toolbar's panel and menu actions.
internal fun readLoadState(loadState: MutableState<DashboardWebViewSnapshot>): DashboardWebViewSnapshot = loadState.value

internal fun readPanel(panelState: MutableState<DashboardWebPanel?>): DashboardWebPanel? = panelState.value

internal fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value

/**
 * Start, pause and activate go through the null-safe panel extensions, so with no panel stored
 * they do nothing.
 */
internal fun startPanel(panelState: MutableState<DashboardWebPanel?>) = panelState.value.resume()

internal fun pausePanel(panelState: MutableState<DashboardWebPanel?>) = panelState.value.pause()

internal fun activatePanel(session: DashboardSession, panelState: MutableState<DashboardWebPanel?>) = panelState.value.rename()

/**
 * Refresh tracks the click through the session even when no panel is stored.
 */
internal fun refreshPanel(session: DashboardSession, panelState: MutableState<DashboardWebPanel?>) = session.refreshPreview(panelState)

internal fun showDashboardMenu(session: DashboardSession, menuOpen: MutableState<Boolean>) = session.showFiltersDialog(menuOpen)

internal fun hideDashboardMenu(menuOpen: MutableState<Boolean>) = dismissDashboardDialog(menuOpen)

/**
 * Delegates directly to dashboardSwingFactory, so the panel it returns is also stored in target.
 */
internal fun started(
    session: DashboardSession,
    loadState: MutableState<DashboardWebViewSnapshot>,
    target: MutableState<DashboardWebPanel?>,
    next: DashboardServerSession,
): JComponent = dashboardSwingFactory(session, loadState, target, next)
