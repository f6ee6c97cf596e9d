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
    // A new session starts with the menu closed.
    val menuOpen = remember(session) { mutableStateOf(false) }
    // Keyed on the server's session token, so a new token starts with no panel. While the server
    // is null, the key stays null and the state is kept.
    val panelState = remember(server?.sessionToken) { mutableStateOf<DashboardWebPanel?>(null) }
    // Shares the token key with the panel state, so the load snapshot resets together with the
    // panel.
    val loadState = remember(server?.sessionToken) { mutableStateOf(DashboardWebViewSnapshot()) }
    val shellBackground = MaterialTheme.colorScheme.background
    // Falls back to the first dashboard when the selected id is not in the list. An empty list
    // returns early and renders nothing.
    val selectedDashboard = dashboards.firstOrNull { it.id == selectedDashboardId }
        ?: dashboards.firstOrNull()
        ?: return
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DashboardToolbar(
            dashboards = dashboards,
            selectedDashboard = selectedDashboard,
            loadState = readLoadState(loadState),
            sessionState = sessionState,
            catalogError = catalogError,
            session = session,
            onSelectDashboard = onSelectDashboard,
            onCreateDashboard = onCreateDashboard,
            onRenameDashboard = onRenameDashboard,
            onDeleteDashboard = onDeleteDashboard,
            onShowHealth = onShowRunHealth,
            onShowOutput = { startPanel(panelState) },
            onHideOutput = { pausePanel(panelState) },
            onShowBrowser = { activatePanel(session, panelState) },
            onShowQuality = { showDashboardMenu(session, menuOpen) },
            onCopyPrompt = onCopyAiPrompt,
            onReload = { refreshPanel(panelState) },
        )
        HorizontalDivider()
        // The action dropdown never shows for built-in dashboards, even when the menu flag is set.
        if (readFlag(menuOpen) && !selectedDashboard.isBuiltIn) {
            DashboardActionDropdown(
                session = session,
                title = selectedDashboard.title,
                onDismiss = { hideDashboardMenu(menuOpen) },
            )
        }
        if (server == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Without a server, an error message replaces the spinner. The spinner shows only
                // while there is no error.
                sessionState.error?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                    )
                } ?: CircularProgressIndicator()
            }
        } else {
            DashboardServerSurface(
                server = server,
                onStarted = {
                    started(
                        session = session,
                        loadState = loadState,
                        target = panelState,
                        next = it,
                    )
                },
                background = shellBackground,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Keyed on the current panel, so onDispose runs when the panel changes or the screen
        // leaves composition. It reads the panel state at dispose time and calls shutdown on
        // whatever panel it holds then.
        DisposableEffect(readPanel(panelState)) {
            onDispose {
                readPanel(panelState)?.shutdown()
            }
        }
    }
}
