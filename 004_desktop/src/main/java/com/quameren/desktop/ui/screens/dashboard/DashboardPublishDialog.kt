package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.quameren.desktop.dashboard.DashboardProjectSession
import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardPublicationStatus
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import com.quameren.desktop.dashboard.ReleaseState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Desktop
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The two panels of the publish dialog: the local snapshot, and publishing it to hosting. */
enum class DashboardState { SNAPSHOT, PUBLISH }

/** The one message the publish dialog shows above its panels. */
data class DashboardFilter(val message: String)

// The publish dialog's remembered state, read and written through these names by PublishDialogBody.
internal var MutableState<DashboardState>.dashboardState: DashboardState
    get() = value
    set(mode) {
        value = mode
    }

internal val MutableState<String?>.stringState: String? get() = value

internal val MutableState<ReleaseState?>.releaseState: ReleaseState? get() = value

internal var MutableState<DashboardFilter?>.dashboardFilter: DashboardFilter?
    get() = value
    set(message) {
        value = message
    }

internal val MutableState<DashboardPublicationStatus>.publicationStatus: DashboardPublicationStatus get() = value

internal val MutableState<Boolean>.booleanFlag: Boolean get() = value

internal val MutableState<Boolean>.booleanFlagAlt: Boolean get() = value

internal val MutableState<List<HostedDashboardDestination>>.destinationList: List<HostedDashboardDestination> get() = value

internal val MutableState<List<HostedDashboardRelease>>.releaseList: List<HostedDashboardRelease> get() = value

internal var MutableState<String?>.versionText: String?
    get() = value
    set(text) {
        value = text
    }

internal var MutableState<String?>.errorText: String?
    get() = value
    set(text) {
        value = text
    }

internal var MutableState<HostedDashboardReleaseReview?>.releaseReview: HostedDashboardReleaseReview?
    get() = value
    set(review) {
        value = review
    }

/** The publish dialog's footer button labels. */
internal object WorkflowDispatcher {
    val buttonLabels = PublishDialogLabels()
}

internal class PublishDialogLabels {
    fun label1(): @Composable RowScope.() -> Unit = { Text("Close") }

    fun label2(): @Composable RowScope.() -> Unit = { Text("Publish…") }

    fun label3(): @Composable RowScope.() -> Unit = { Text("Back to snapshot") }

    fun label4(): @Composable RowScope.() -> Unit = { Text("Close") }
}

/**
 * The publish dialog of a custom dashboard, in its own window (the dashboard's web view is a Swing
 * panel and would cover an in-window dialog). Publishing needs a prepared snapshot; the hosting
 * lists load when the publish panel opens while signed in.
 */
@Composable
internal fun DashboardActionDropdown(
    session: DashboardSession,
    title: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val modeState = remember(session) { mutableStateOf(DashboardState.SNAPSHOT) }
    val summaryState = remember(session) { mutableStateOf<String?>(null) }
    val filterState = remember(session) { mutableStateOf<DashboardFilter?>(null) }
    val configState = remember(session) { mutableStateOf<ReleaseState?>(null) }
    val statusState = remember(session) { mutableStateOf(session.automation.buildStatus()) }
    val reviewState = remember(session) { mutableStateOf<HostedDashboardReleaseReview?>(null) }
    val selectedIdState = remember(session) { mutableStateOf<String?>(null) }
    val errorState = remember(session) { mutableStateOf<String?>(null) }
    val signedInState = remember(session) { mutableStateOf(session.scheduler.isReady) }
    val destinationsState = remember(session) { mutableStateOf(emptyList<HostedDashboardDestination>()) }
    val releasesState = remember(session) { mutableStateOf(emptyList<HostedDashboardRelease>()) }
    val busyState = remember(session) { mutableStateOf(false) }
    LaunchedEffect(session) { session.automation.trackDialogOpened(statusState.value) }
    LaunchedEffect(session, modeState.value) {
        if (modeState.value == DashboardState.PUBLISH && signedInState.value) {
            withContext(Dispatchers.IO) {
                LoadDashboardJob(session, signedInState, destinationsState, errorState, releasesState, busyState).runSuspend(this)
            }
        }
    }
    val status = statusState.value
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(size = DpSize(640.dp, 720.dp)),
        title = "Publish $title",
    ) {
        Surface {
            PublishDialogBody(
                title = "Publish $title",
                allowAnyMode = status.blockingReason == null,
                modeState = modeState,
                snapshotSummaryState = summaryState,
                session = session,
                filterState = filterState,
                scope = scope,
                configState = configState,
                statusState = statusState,
                releaseReviewState = reviewState,
                candidate = status.candidate,
                canPublish = status.candidate != null && status.blockingReason == null,
                versionState = selectedIdState,
                errorState = errorState,
                flagState = signedInState,
                destinationsState = destinationsState,
                releasesState = releasesState,
                flagAltState = busyState,
                onDismiss = onDismiss,
            ).renderDialogBody()
        }
    }
}

/**
 * Runs one publish-dialog operation off the UI thread. While [summary] is shown no other operation
 * starts; a failure becomes the dialog's message (recorded under [eventName] when one is given),
 * and the publication status is read again at the end.
 */
internal fun launchUpload(
    scope: CoroutineScope,
    summaryState: MutableState<String?>,
    filterState: MutableState<DashboardFilter?>,
    configState: MutableState<ReleaseState?>,
    session: DashboardSession,
    statusState: MutableState<DashboardPublicationStatus>,
    summary: String,
    eventName: String? = null,
    block: suspend () -> Unit,
) {
    if (summaryState.value != null) return
    summaryState.value = summary
    filterState.value = null
    scope.launch(Dispatchers.IO) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            eventName?.let { session.automation.recordFailure(it, error) }
            withContext(Dispatchers.Main) {
                filterState.value = DashboardFilter(error.message ?: "The operation failed.")
            }
        } finally {
            withContext(NonCancellable + Dispatchers.Main) {
                summaryState.value = null
                configState.value = null
                statusState.value = runCatching { session.automation.buildStatus() }.getOrDefault(statusState.value)
            }
        }
    }
}

/** Discards the prepared snapshot (unless one is being prepared) and reads the status again. */
internal fun setSnapshotState(session: DashboardSession, statusState: MutableState<DashboardPublicationStatus>) {
    session.automation.tryRefresh()
    statusState.value = session.automation.buildStatus()
}

/** Uploads the snapshot to [destination] as a release to review; its stages show while it runs. */
internal fun stage(
    session: DashboardProjectSession,
    scope: CoroutineScope,
    stage: MutableState<ReleaseState?>,
    review: MutableState<HostedDashboardReleaseReview?>,
    text: MutableState<String?>,
    versionText: MutableState<String?>,
    filter: MutableState<DashboardFilter?>,
    publicationStatus: MutableState<DashboardPublicationStatus>,
    destination: HostedDashboardDestination,
    candidate: DashboardPublicationCandidate,
) {
    launchUpload(
        scope,
        versionText,
        filter,
        stage,
        session,
        publicationStatus,
        "Uploading the snapshot to ${destination.dashboardLabel}…",
        eventName = "upload",
        block = DashboardLoader(session, candidate, destination, scope, stage, review, text)::invoke,
    )
}

/** The two mode choices; publishing is offered only when [allowAnyMode] is set. */
@Composable
internal fun showPanelForState(
    mode: DashboardState,
    allowAnyMode: Boolean,
    enabled: Boolean,
    onModeChanged: (DashboardState) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = mode == DashboardState.SNAPSHOT,
            onClick = { onModeChanged(DashboardState.SNAPSHOT) },
            label = { Text("Snapshot") },
            enabled = enabled,
        )
        FilterChip(
            selected = mode == DashboardState.PUBLISH,
            onClick = { onModeChanged(DashboardState.PUBLISH) },
            label = { Text("Publish") },
            enabled = enabled && allowAnyMode,
        )
    }
}

/** The running operation with its upload stage. */
@Composable
internal fun showConfigSection(summary: String, state: ReleaseState?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(summary, style = MaterialTheme.typography.bodyMedium)
        }
        when (state) {
            null -> Unit
            ReleaseState.ConfirmingDestination -> Text("Confirming the destination…", style = MaterialTheme.typography.bodySmall)
            ReleaseState.Validating -> Text("Validating the release…", style = MaterialTheme.typography.bodySmall)
            ReleaseState.CreatingRelease -> Text("Creating the release…", style = MaterialTheme.typography.bodySmall)
            is ReleaseState.Uploading -> {
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                Text(
                    "${state.completedFiles} of ${state.totalFiles} files" + (state.currentPath?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The dialog's message; dimmed while an operation runs. */
@Composable
internal fun showFlagSection(message: DashboardFilter, idle: Boolean) {
    Text(
        text = message.message,
        color = if (idle) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The snapshot panel: prepare a snapshot from one copy of the data, preview it, or discard it. */
@Composable
internal fun showActionContent(
    session: DashboardSession,
    status: DashboardPublicationStatus,
    enabled: Boolean,
    onPrepare: () -> Unit,
    onMessage: (String) -> Unit,
    onClear: () -> Unit,
) {
    val candidate = status.candidate
    if (candidate == null) {
        Text("No snapshot yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "A snapshot renders every published page from one copy of the current data. Preview it here before publishing.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onPrepare, enabled = enabled) { Text("Prepare snapshot") }
        return
    }
    val summary = candidate.summary
    Text("Snapshot ready", style = MaterialTheme.typography.titleMedium)
    Text(
        "${summary.routes.size} page(s) · ${summary.totalBytes / 1024} KiB" + if (summary.stale) " · data may be stale" else "",
        style = MaterialTheme.typography.bodyMedium,
    )
    summary.warnings.forEach { warning ->
        Text(warning, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                val url = session.publicationUrl(candidate)
                if (url == null) {
                    onMessage("The dashboard server is not running, so the preview cannot open.")
                } else {
                    try {
                        Desktop.getDesktop().browse(URI(url))
                        session.automation.trackPreview()
                    } catch (e: Throwable) {
                        onMessage("The preview could not be opened in a browser: $url")
                    }
                }
            },
            enabled = enabled,
        ) { Text("Open preview") }
        OutlinedButton(onClick = onPrepare, enabled = enabled) { Text("Prepare again") }
        TextButton(onClick = onClear, enabled = enabled) { Text("Discard snapshot") }
    }
}

/**
 * The publish panel: sign-in, the destination, uploading the snapshot as a release to review,
 * publishing the reviewed release, the release history with rollback, and unpublishing.
 */
@Composable
internal fun showDashboardContent(
    candidate: DashboardPublicationCandidate?,
    canPublish: Boolean,
    signedIn: Boolean,
    busy: Boolean,
    destinations: List<HostedDashboardDestination>,
    selectedId: String?,
    selectedReview: HostedDashboardReleaseReview?,
    releases: List<HostedDashboardRelease>,
    error: String?,
    canRefresh: Boolean,
    onSelect: (HostedDashboardDestination) -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onRefresh: StageFunction,
    onReview: (HostedDashboardReleaseReview) -> Unit,
    onRollback: (HostedDashboardDestination, HostedDashboardRelease) -> Unit,
    onUnpublish: (HostedDashboardDestination) -> Unit,
    onRequestHosting: () -> Unit,
    onOpenHostedDashboard: (String) -> Unit,
) {
    val idle = canRefresh && !busy
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    if (!signedIn) {
        Text("Sign in to Ipek hosting to publish a read-only copy of this dashboard.", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSignIn, enabled = idle) { Text("Sign in") }
            TextButton(onClick = onRequestHosting) { Text("Request company hosting") }
        }
        return
    }
    if (destinations.isEmpty()) {
        Text("Your account has no dashboard destination yet.", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRequestHosting) { Text("Request company hosting") }
            TextButton(onClick = onSignOut, enabled = idle) { Text("Sign out") }
        }
        return
    }
    val selected = destinations.firstOrNull { it.destinationId == selectedId } ?: destinations.first()
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded.setExpanded(true) }, enabled = idle) {
            Text("${selected.tenantLabel} · ${selected.dashboardLabel}")
            DestinationTrailingIconContent(expanded)()
        }
        DropdownMenu(expanded = expanded.isExpanded(), onDismissRequest = { expanded.setExpanded(false) }) {
            DestinationMenuContent(destinations, selected, onSelect, expanded)(this)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(selected.publicUrl, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        if (selected.activeReleaseId != null) {
            TextButton(onClick = { onOpenHostedDashboard(selected.publicUrl) }) { Text("Open") }
        }
    }
    Button(
        onClick = { candidate?.let { onRefresh.onStage(selected, it) } },
        enabled = idle && canPublish && candidate != null,
    ) { Text("Upload snapshot for review") }
    selectedReview?.let { review ->
        Text("Ready to publish", style = MaterialTheme.typography.titleMedium)
        Text(
            "Release ${review.release.id} · ${review.release.routeCount} page(s) · ${review.release.totalBytes / 1024} KiB",
            style = MaterialTheme.typography.bodyMedium,
        )
        review.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = { onReview(review) }, enabled = idle) { Text("Publish") }
    }
    if (releases.isNotEmpty()) {
        Text("Releases", style = MaterialTheme.typography.titleMedium)
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())
        releases.forEach { release ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "${formatter.format(Instant.ofEpochMilli(release.createdAt))} · ${release.state}" +
                        if (release.id == selected.activeReleaseId) " · live" else "",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                if (release.id != selected.activeReleaseId) {
                    TextButton(onClick = { onRollback(selected, release) }, enabled = idle) { Text("Roll back") }
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (selected.activeReleaseId != null) {
            OutlinedButton(onClick = { onUnpublish(selected) }, enabled = idle) { Text("Unpublish") }
        }
        TextButton(onClick = onSignOut, enabled = idle) { Text("Sign out") }
    }
}
