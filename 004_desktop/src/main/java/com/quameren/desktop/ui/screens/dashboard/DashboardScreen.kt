/*
 * Shows the dashboard view: a toolbar above the selected dashboard's web content, plus an inline
 * row for renaming a dashboard. DashboardScreen picks the dashboard to show from the list and
 * passes the catalog callbacks through to the toolbar. It holds the UI state itself: the action
 * menu flag, the open tab menu, and the current web panel with its load snapshot. Until the
 * session state has a server it shows the session error or a spinner; after that it hosts the web
 * surface, whose factory passes each new value to started together with the panel and load state
 * holders. DashboardDetails is a separate row that edits a title and leaves saving or cancelling
 * to its caller.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardProjectSessionState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.DashboardWebPanel
import com.quameren.desktop.dashboard.DashboardWebViewSnapshot
import com.quameren.desktop.ui.screens.dashboard.PromptBuilder.DashboardToolbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun DashboardScreen(
    session: DashboardSession,
    sessionState: DashboardProjectSessionState,
    dashboards: List<DashboardDescriptor>,
    selectedDashboardId: String,
    catalogError: String?,
    onSelectDashboard: (String) -> Unit,
    onCreateDashboard: (String) -> Result<DashboardDescriptor>,
    onRenameDashboard: (String, String) -> Result<DashboardDescriptor>,
    onDeleteDashboard: (String) -> Result<Unit>,
    onShowRunHealth: () -> Result<Unit>,
    onCopyAiPrompt: () -> Unit,
) {
    val server = sessionState.server
    // Keyed on session, so a different session object starts with the menu closed. Recompositions
    // with the same session keep whatever value it had.
    val menuOpen = remember(session) { mutableStateOf(false) }
    // The tab whose menu (⋮ or right-click) is open; the web panel is hidden meanwhile.
    val tabMenuOpen = remember(session) { mutableStateOf<String?>(null) }
    // Keyed on the server's session token. A new token, or the server becoming null, starts with
    // no panel. Recompositions under the same token keep the current panel.
    val panelState = remember(server?.sessionToken) { mutableStateOf<DashboardWebPanel?>(null) }
    // Uses the same key as panelState, so the load snapshot the toolbar reads is reset whenever
    // the panel state is reset.
    val loadState = remember(server?.sessionToken) { mutableStateOf(DashboardWebViewSnapshot()) }
    // Read here in the composable body and handed to the surface as a plain colour value.
    val shellBackground = MaterialTheme.colorScheme.background
    // If the selected id is not in the list, the first dashboard is used instead. With an empty
    // list the function returns before drawing anything, including the toolbar.
    val selectedDashboard = dashboards.firstOrNull { it.id == selectedDashboardId }
        ?: dashboards.firstOrNull()
        ?: return
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each toolbar action is bound to a helper that works on this screen's session and state
        // holders, so the toolbar never owns the panel itself.
        DashboardToolbar(
            dashboards = dashboards,
            selectedDashboard = selectedDashboard,
            webState = readLoadState(loadState),
            sessionState = sessionState,
            catalogError = catalogError,
            managementKey = session.dataDirectory,
            onSelectDashboard = onSelectDashboard,
            onCreateDashboard = onCreateDashboard,
            onRenameDashboard = onRenameDashboard,
            onDeleteDashboard = onDeleteDashboard,
            onShowRunHealth = onShowRunHealth,
            onForward = { startPanel(panelState) },
            onBack = { pausePanel(panelState) },
            onOpenSettings = { activatePanel(session, panelState) },
            onOpenPublish = { showDashboardMenu(session, menuOpen) },
            onCopyAiPrompt = onCopyAiPrompt,
            onRefresh = { refreshPanel(session, panelState) },
            openTabMenu = tabMenuOpen,
        )
        HorizontalDivider()
        // Both conditions must hold. A built-in dashboard never shows the dropdown, even if
        // menuOpen is still true from an earlier selection.
        if (readFlag(menuOpen) && !selectedDashboard.isBuiltIn) {
            DashboardActionDropdown(
                session = session,
                title = selectedDashboard.title,
                onDismiss = { hideDashboardMenu(menuOpen) },
            )
        }
        // With no server yet, only the status area is shown. The web surface is not composed, so
        // no panel is created in that phase.
        if (server == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // A non-null session error replaces the spinner. For example, if error is
                // "failed", the red text appears and no progress indicator is drawn.
                sessionState.error?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                    )
                } ?: CircularProgressIndicator()
            }
        } else {
            // The factory lambda receives a value from the surface and forwards it, together with
            // loadState and panelState, to started.
            DashboardServerSurface(
                server = server,
                factory = {
                    started(
                        session = session,
                        loadState = loadState,
                        target = panelState,
                        next = it,
                    )
                },
                background = shellBackground,
                modifier = Modifier.fillMaxSize(),
                hidden = tabMenuOpen.value != null,
            )
        }
        // Keyed on the current panel, so onDispose runs when the panel changes or the screen
        // leaves composition. It keeps the panel it was keyed on and calls shutdown on that
        // panel.
        DisposableEffect(readPanel(panelState)) {
            // The panel is read into a local when the effect starts. The onDispose block therefore
            // acts on that captured value, not on whatever panelState holds later.
            val panel = readPanel(panelState)
            onDispose {
                panel?.dispose()
            }
        }
    }
}

/*
 * Inline rename row of the dashboard screen. The text field takes focus when
 * the row is shown for a dashboard.
 */
@Composable
internal fun DashboardDetails(
    dashboard: DashboardDescriptor,
    value: String,
    error: String?,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered per dashboard id, so the same requester is kept while the user types. A new
    // requester is made when the row is shown for another dashboard.
    val requester = remember(dashboard.id) { FocusRequester() }
    // Keyed on the id only, so focus is requested once per dashboard shown, not on every
    // recomposition caused by a value change.
    LaunchedEffect(dashboard.id) { requester.requestFocus() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f))
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("dashboard-inline-rename"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Rename dashboard", style = MaterialTheme.typography.labelLarge)
        // The field is marked as an error whenever error is non-null, even if the message text is
        // blank.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("Title") },
            singleLine = true,
            isError = error != null,
            modifier = Modifier
                .width(280.dp)
                .focusRequester(requester),
        )
        // The error message takes the free space; without one a spacer does.
        error?.let {
            // weight(1f) lets the message fill the space between the field and the buttons.
            // maxLines caps a long message at two lines.
            Text(
                text = it,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        } ?: Spacer(Modifier.weight(1f))
        TextButton(
            onClick = onCancel,
        ) {
            androidx.compose.material3.Text(
                text = "Cancel",
            )
        }
        // Save is enabled only for a non-blank value whose trimmed form differs from the current
        // title. With title "Sales", the value " Sales " trims to "Sales" and stays disabled,
        // while "Sales 2" enables it.
        TextButton(
            onClick = onSave,
            enabled = value.isNotBlank() && value.trim() != dashboard.title,
        ) {
            androidx.compose.material3.Text(
                text = "Save",
            )
        }
    }
}
