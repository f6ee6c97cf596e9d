package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardProjectSessionState
import com.quameren.desktop.dashboard.DashboardServerSession
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.DashboardWebPanel
import com.quameren.desktop.dashboard.DashboardWebViewSnapshot
import com.quameren.desktop.ui.spotlight.TourLocals

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import javax.swing.JComponent

@Composable
fun DashboardSwingSurface(
    factory: () -> JComponent,
    background: Color,
    modifier: Modifier = Modifier,
) {
    val store = TourLocals.LocalTourState.current
    // With no tour provider the store is null, and the tour counts as inactive.
    val isTourActive = store?.tourState?.value?.isActive() == true
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // While a tour is active the Swing panel is collapsed to zero size.
        SwingPanel(
            background = background,
            factory = factory,
            modifier = if (isTourActive) Modifier.size(0.dp) else Modifier.matchParentSize(),
        )
    }
}

private fun DashboardWebViewSnapshot.statusText(panelState: DashboardProjectSessionState): String {
    val metadata = panelState.metadata
    // The loading text shows only before any metadata exists. A reload over existing metadata
    // keeps the last status, and an error takes precedence over metadata.
    if (loading && metadata == null) return "Loading $page…"
    error?.let { return it }
    if (metadata == null) return page
    // Formatting an Instant needs a zone, so the format calls below would throw without withZone.
    // Times show in the machine's local zone.
    val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
    val renderedAt = formatter.format(metadata.renderedAt)
    val dataText = when (val dataAsOf = metadata.dataAsOf) {
        is DataAsOf.Known -> "data ${formatter.format(dataAsOf.instant)}"
        DataAsOf.Unknown -> "data time unknown"
    }
    // A null render source reads as "fresh".
    val source = panelState.renderSource?.name?.lowercase() ?: "fresh"
    // Example: "Sales · data 9:40 AM · rendered 9:42 AM · fresh".
    return "$page · $dataText · rendered $renderedAt · $source"
}

private fun DashboardWebPanel?.pause() {
    this?.goBack()
}

private fun DashboardWebPanel?.resume() {
    this?.goForward()
}

private fun DashboardSession.refreshPreview(panelState: MutableState<DashboardWebPanel?>) {
    trackRefreshClicked()
    panelState.value?.refresh()
}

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

private fun dashboardSwingFactory(
    session: DashboardSession,
    snapshot: MutableState<DashboardWebViewSnapshot?>,
    panelState: MutableState<DashboardWebPanel?>,
    serverSession: DashboardServerSession,
): JComponent = DashboardWebPanel(
    serverSession.buildUrl(),
    { value ->
        snapshot.value = value
    },
    session::recordPageView,
    session.callbacks,
    session.throttle,
).also { panelState.value = it }

/**
 * Menu order is fixed, and an entry is added only when its callback is non-null, so the list can
 * be empty.
 */
private fun buildDashboardMenuItems(
    onRename: (() -> Unit)?,
    onParameters: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onRunHealth: (() -> Unit)?,
    descriptor: DashboardDescriptor,
): List<ContextMenuItem> = buildList {
    onRename?.let { add(ContextMenuItem("Rename dashboard", it)) }
    onParameters?.let { add(ContextMenuItem("Parameters and permissions", it)) }
    onDelete?.let {
        // The same delete callback gets a different label for built-in dashboards.
        val label = if (descriptor.isBuiltIn) "Remove Run health" else "Delete dashboard"
        add(ContextMenuItem(label, it))
    }
    onRunHealth?.let { add(ContextMenuItem("Show Run health", it)) }
}
