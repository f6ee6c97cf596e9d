/*
 * Renders a two-mode dialog for preparing a dashboard snapshot and publishing it to hosted
 * destinations, and turns each button or callback into writes to the shared MutableState objects
 * it was built with. On every recomposition, renderDialogBody reads those states. The mode state
 * picks between the snapshot content and the publish content. The summary state shows a config
 * section, and while it is non-null it disables mode switching and refresh. The filter state shows
 * a message section. Every start or load action goes through launchUpload with the same scope,
 * session and summary, filter, config and status states, plus a progress text and a block built
 * from the states that step updates.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardPublicationStatus
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import com.quameren.desktop.dashboard.ReleaseState
import kotlinx.coroutines.CoroutineScope
import java.awt.Desktop
import java.net.URI

/**
 * Keeps only constructor values. These are fixed inputs such as title, allowAnyMode, candidate,
 * canPublish and onDismiss, plus MutableState objects passed in by the caller. Writes made here
 * therefore recompose any other composable that reads the same state objects. The private helpers
 * take the states again as parameters and are always called with the matching fields.
 */
class PublishDialogBody(
    private val title: String,
    private val allowAnyMode: Boolean,
    private val modeState: MutableState<DashboardState>,
    private val snapshotSummaryState: MutableState<String?>,
    private val session: DashboardSession,
    private val filterState: MutableState<DashboardFilter?>,
    private val scope: CoroutineScope,
    private val configState: MutableState<ReleaseState?>,
    private val statusState: MutableState<DashboardPublicationStatus>,
    private val releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
    private val candidate: DashboardPublicationCandidate?,
    private val canPublish: Boolean,
    private val versionState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val flagState: MutableState<Boolean>,
    private val destinationsState: MutableState<List<HostedDashboardDestination>>,
    private val releasesState: MutableState<List<HostedDashboardRelease>>,
    private val flagAltState: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) {
    /**
     * Lays out the dialog from top to bottom: title, mode panel, divider, a scrolling middle area,
     * divider, and a footer row. Every branch is chosen from the current state values, so changing
     * a state is the only way to move the dialog between modes or views.
     */
    @Composable
    fun renderDialogBody() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The third argument is true only while no summary is set, so the mode panel is locked
            // during a running step. Mode requests from the panel pass through onModeChanged,
            // which applies the same allowAnyMode rule as the footer button.
            showPanelForState(
                modeState.dashboardState,
                allowAnyMode,
                snapshotSummaryState.stringState == null
            ) { mode -> onModeChanged(allowAnyMode, modeState, mode) }
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider()
            // Inside the outer Column, weight(1f) gives this area all the height left after the
            // header and footer. Only this area scrolls, so the footer stays visible. Because
            // padding comes after verticalScroll, the 12 dp vertical padding scrolls with the
            // content rather than staying fixed at the edges.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A non-null summary both adds this config section and disables the controls
                // guarded by stringState == null below. For example, with summary "Loading release
                // history…" the section appears and refresh, the mode panel and both mode buttons
                // are off.
                snapshotSummaryState.stringState?.let { summary ->
                    showConfigSection(summary, configState.releaseState)
                }
                // Any non-null filter is shown as a message section. showMessage, requestHosting
                // and openHostedDashboard all write here, so their messages share this single slot
                // and each new one replaces the last.
                filterState.dashboardFilter?.let { message ->
                    showFlagSection(message, snapshotSummaryState.stringState == null)
                }
                when (modeState.dashboardState) {
                    DashboardState.SNAPSHOT -> {
                        // The publication status is read on each recomposition. When it names a
                        // blocking reason, the action content is replaced by the "Not ready"
                        // heading and that reason, so no snapshot can be started until the status
                        // state changes.
                        val reason = statusState.publicationStatus.blockingReason
                        if (reason != null) {
                            Text(
                                text = "Not ready",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = reason,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            // The three callbacks are, in order: start a snapshot through
                            // launchUpload, show a text message in the filter slot, and clear the
                            // reviewed release before refreshing the status through
                            // setSnapshotState.
                            showActionContent(
                                session,
                                statusState.publicationStatus,
                                snapshotSummaryState.stringState == null,
                                { startSnapshot(session, scope, snapshotSummaryState, filterState, configState, statusState) },
                                { message -> showMessage(filterState, message) },
                                { clearSelection(releaseReviewState, session, statusState) }
                            )
                        }
                    }
                    // Maps each shared state to a named parameter of the publish view.
                    // versionState holds the selected destination id, because
                    // onDestinationSelected writes destination.destinationId into it. canRefresh
                    // follows the same no-summary rule as the other guarded controls. Every action
                    // callback rebuilds its call from the fields when it fires, so it always uses
                    // the current state objects.
                    DashboardState.PUBLISH -> showDashboardContent(
                        candidate = candidate,
                        canPublish = canPublish,
                        signedIn = flagState.booleanFlag,
                        busy = flagAltState.booleanFlagAlt,
                        destinations = destinationsState.destinationList,
                        selectedId = versionState.versionText,
                        selectedReview = releaseReviewState.releaseReview,
                        releases = releasesState.releaseList,
                        error = errorState.errorText,
                        canRefresh = snapshotSummaryState.stringState == null,
                        onSelect = { destination ->
                            onDestinationSelected(
                                versionState,
                                releaseReviewState,
                                errorState,
                                session,
                                flagState,
                                destinationsState,
                                releasesState,
                                flagAltState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState,
                                destination
                            )
                        },
                        onSignIn = {
                            startSignIn(
                                session,
                                flagState,
                                destinationsState,
                                versionState,
                                releasesState,
                                flagAltState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState
                            )
                        },
                        onSignOut = {
                            startSignOut(
                                session,
                                flagState,
                                destinationsState,
                                versionState,
                                releaseReviewState,
                                releasesState,
                                errorState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState
                            )
                        },
                        onRefresh = StageFunction(
                            session,
                            scope,
                            configState,
                            releaseReviewState,
                            errorState,
                            snapshotSummaryState,
                            filterState,
                            statusState
                        ),
                        onReview = { release ->
                            startPublish(
                                session,
                                this,
                                errorState,
                                releaseReviewState,
                                flagState,
                                destinationsState,
                                versionState,
                                releasesState,
                                flagAltState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState,
                                release
                            )
                        },
                        onRollback = { destination, release ->
                            startRollback(
                                session,
                                errorState,
                                releaseReviewState,
                                flagState,
                                destinationsState,
                                versionState,
                                releasesState,
                                flagAltState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState,
                                destination,
                                release
                            )
                        },
                        onUnpublish = { destination ->
                            startUnpublish(
                                session,
                                errorState,
                                releaseReviewState,
                                flagState,
                                destinationsState,
                                versionState,
                                releasesState,
                                flagAltState,
                                scope,
                                snapshotSummaryState,
                                filterState,
                                configState,
                                statusState,
                                destination
                            )
                        },
                        onRequestHosting = { requestHosting(this, filterState) },
                        onOpenHostedDashboard = { url ->
                            openHostedDashboard(
                                this,
                                filterState,
                                url
                            )
                        }
                    )
                }
            }
            // This second divider closes the scrolling area. The footer below is laid out outside
            // the scroll, so its buttons never scroll out of view.
            HorizontalDivider()
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The footer buttons depend on the mode. In SNAPSHOT mode the buttons are
                // right-aligned and the primary button moves to PUBLISH. In PUBLISH mode a left
                // outlined button returns to SNAPSHOT and the dismiss button sits on the right.
                when (modeState.dashboardState) {
                    DashboardState.SNAPSHOT -> {
                        // The weighted spacer takes all free width in the Row, which pushes the
                        // following buttons to the right edge.
                        Spacer(modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = onDismiss,
                            content = WorkflowDispatcher.buttonLabels.label1()
                        )
                        // padding(4.dp) on an empty Spacer gives it a size of 8 dp by 8 dp. In
                        // this Row that leaves an 8 dp gap between the two buttons.
                        Spacer(modifier = Modifier.padding(4.dp))
                        // This button uses the same gate as onModeChanged plus the no-summary
                        // rule. With allowAnyMode false it stays disabled, and with a summary set
                        // it is disabled even when allowAnyMode is true.
                        Button(
                            onClick = { showPublishMode(modeState) },
                            enabled = snapshotSummaryState.stringState == null && allowAnyMode,
                            content = WorkflowDispatcher.buttonLabels.label2()
                        )
                    }
                    DashboardState.PUBLISH -> {
                        // Returning to SNAPSHOT needs no allowAnyMode check, matching
                        // onModeChanged, but it is still blocked while a summary is shown.
                        OutlinedButton(
                            onClick = { showSnapshotMode(modeState) },
                            enabled = snapshotSummaryState.stringState == null,
                            content = WorkflowDispatcher.buttonLabels.label3()
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = onDismiss,
                            content = WorkflowDispatcher.buttonLabels.label4()
                        )
                    }
                }
            }
        }
    }

    /**
     * Applies a requested mode only when it is SNAPSHOT or allowAnyMode is true. For example,
     * allowAnyMode false with mode PUBLISH leaves the state unchanged, while mode SNAPSHOT is
     * always written.
     */
    private fun onModeChanged(
        allowAnyMode: Boolean,
        modeState: MutableState<DashboardState>,
        mode: DashboardState
    ) {
        if (mode == DashboardState.SNAPSHOT || allowAnyMode) {
            modeState.dashboardState = mode
        }
    }

    /**
     * Starts snapshot preparation through launchUpload, with LoadProjectLambda(session) as the
     * background block. No eventName is passed, so launchUpload's default applies.
     */
    private fun startSnapshot(
        session: DashboardSession,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>
    ) {
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Preparing the snapshot from one copy of the data…",
            block = LoadProjectLambda(session)::runSuspend
        )
    }

    /**
     * Wraps the text in a DashboardFilter. Any non-null filter is rendered by showFlagSection in
     * the middle area, replacing any earlier message.
     */
    private fun showMessage(filterState: MutableState<DashboardFilter?>, message: String) {
        filterState.dashboardFilter = DashboardFilter(message)
    }

    /**
     * Drops the reviewed release first, then hands session and the status state to
     * setSnapshotState. The publish view therefore loses its selected review in the same step as
     * the status is refreshed.
     */
    private fun clearSelection(
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        session: DashboardSession,
        statusState: MutableState<DashboardPublicationStatus>
    ) {
        releaseReviewState.releaseReview = null
        setSnapshotState(session, statusState)
    }

    /**
     * Makes the given destination the selected one and loads its release history through
     * launchUpload under the "destination" event name.
     */
    private fun onDestinationSelected(
        versionState: MutableState<String?>,
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        errorState: MutableState<String?>,
        session: DashboardSession,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        flagAltState: MutableState<Boolean>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>,
        destination: HostedDashboardDestination
    ) {
        // Selection, review and error are reset before the load is launched. This keeps a review
        // or error from the previously selected destination off screen while the new history is
        // loading.
        versionState.versionText = destination.destinationId
        releaseReviewState.releaseReview = null
        errorState.errorText = null
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Loading release history…",
            eventName = "destination",
            block = LoadDestinationLambda(
                destination,
                session,
                flagState,
                destinationsState,
                versionState,
                releasesState,
                flagAltState
            )::runSuspend
        )
    }

    /**
     * Starts sign-in. The session's automation signIn() call runs first, inside the click handler.
     * Only after that is the waiting step launched through launchUpload under the "sign_in" event
     * name.
     */
    private fun startSignIn(
        session: DashboardSession,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        versionState: MutableState<String?>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        flagAltState: MutableState<Boolean>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>
    ) {
        // This call happens synchronously before launchUpload. If it throws, no progress text is
        // set and no block is started.
        session.automation.signIn()
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Waiting for browser approval…",
            eventName = "sign_in",
            block = OpenPublishedUrlLambda(
                session,
                flagState,
                destinationsState,
                versionState,
                releasesState,
                flagAltState
            )::runSuspend
        )
    }

    /**
     * Signs out by launching ResetOnMainLambda through launchUpload under the "sign_out" event
     * name. It gets the review and error states as well as the sign-in, destination, selection and
     * release states, so that block can reset all of them together.
     */
    private fun startSignOut(
        session: DashboardSession,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        versionState: MutableState<String?>,
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        errorState: MutableState<String?>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>
    ) {
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Signing out…",
            eventName = "sign_out",
            block = ResetOnMainLambda(
                session,
                flagState,
                destinationsState,
                versionState,
                releaseReviewState,
                releasesState,
                errorState
            )::runSuspend
        )
    }

    /**
     * Publishes the given reviewed release. The session's automation publish() call runs first in
     * the click handler, then PublishReleaseLoader runs through launchUpload under its default
     * event name. The columnScope parameter receives the Column scope from renderDialogBody.
     */
    private fun startPublish(
        session: DashboardSession,
        columnScope: ColumnScope,
        errorState: MutableState<String?>,
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        versionState: MutableState<String?>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        flagAltState: MutableState<Boolean>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>,
        release: HostedDashboardReleaseReview
    ) {
        // Runs before the background step, so it happens even if launchUpload later reports a
        // failure through the shared states.
        session.automation.publish()
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Publishing the reviewed snapshot…",
            block = PublishReleaseLoader(
                session,
                release,
                errorState,
                releaseReviewState,
                flagState,
                destinationsState,
                versionState,
                releasesState,
                flagAltState
            )::runSuspend
        )
    }

    /**
     * Rolls the given destination back to the given release through SelectDestinationReleaseFlow,
     * under the "rollback" event name. It receives the same error, review, sign-in, destination,
     * selection and release states as the publish path.
     */
    private fun startRollback(
        session: DashboardSession,
        errorState: MutableState<String?>,
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        versionState: MutableState<String?>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        flagAltState: MutableState<Boolean>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>,
        destination: HostedDashboardDestination,
        release: HostedDashboardRelease
    ) {
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Rolling back to the selected release…",
            eventName = "rollback",
            block = SelectDestinationReleaseFlow(
                session,
                destination,
                release,
                errorState,
                releaseReviewState,
                flagState,
                destinationsState,
                versionState,
                releasesState,
                flagAltState
            )::runSuspend
        )
    }

    /**
     * Unpublishes the given destination through SelectDestinationFlow under the "unpublish" event
     * name. Its block gets the same set of states as rollback but no release, since only the
     * destination is acted on.
     */
    private fun startUnpublish(
        session: DashboardSession,
        errorState: MutableState<String?>,
        releaseReviewState: MutableState<HostedDashboardReleaseReview?>,
        flagState: MutableState<Boolean>,
        destinationsState: MutableState<List<HostedDashboardDestination>>,
        versionState: MutableState<String?>,
        releasesState: MutableState<List<HostedDashboardRelease>>,
        flagAltState: MutableState<Boolean>,
        scope: CoroutineScope,
        snapshotSummaryState: MutableState<String?>,
        filterState: MutableState<DashboardFilter?>,
        configState: MutableState<ReleaseState?>,
        statusState: MutableState<DashboardPublicationStatus>,
        destination: HostedDashboardDestination
    ) {
        launchUpload(
            scope,
            snapshotSummaryState,
            filterState,
            configState,
            session,
            statusState,
            "Unpublishing the dashboard…",
            eventName = "unpublish",
            block = SelectDestinationFlow(
                session,
                destination,
                errorState,
                releaseReviewState,
                flagState,
                destinationsState,
                versionState,
                releasesState,
                flagAltState
            )::runSuspend
        )
    }

    /**
     * Asks the platform mail handler to compose a hosting request. The mailto URI carries a
     * percent-encoded subject, so "%20" becomes a space in the subject line.
     */
    private fun requestHosting(
        scope: ColumnScope,
        filterState: MutableState<DashboardFilter?>
    ) {
        // Catching Throwable covers both failure points of the mail call: getDesktop() or mail()
        // being unsupported on this platform, and an I/O failure while starting the mail client.
        // Either way, the fallback text is written into the filter slot instead.
        try {
            Desktop.getDesktop().mail(URI("mailto:hosting@dashboard.example?subject=Dashboard%20hosting"))
        } catch (e: Throwable) {
            // No mail client available: show the address instead
            filterState.dashboardFilter =
                DashboardFilter("Please email hosting@dashboard.example to request company dashboard hosting.")
        }
    }

    /**
     * Opens the hosted dashboard URL in the system browser. When the browser cannot be opened, a
     * fixed message is shown in the filter slot instead.
     */
    private fun openHostedDashboard(
        scope: ColumnScope,
        filterState: MutableState<DashboardFilter?>,
        url: String
    ) {
        // A malformed url makes the URI constructor throw, and an unsupported platform makes
        // getDesktop() or browse() throw. All of these fall into the same catch, so the user sees
        // one generic message whatever went wrong.
        try {
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Throwable) {
            filterState.dashboardFilter = DashboardFilter("The hosted dashboard could not be opened.")
        }
    }

    /**
     * Writes PUBLISH directly, with no allowAnyMode check of its own. The footer button that calls
     * it is already disabled unless allowAnyMode is true.
     */
    private fun showPublishMode(modeState: MutableState<DashboardState>) {
        modeState.dashboardState = DashboardState.PUBLISH
    }

    /**
     * Always writes SNAPSHOT; the only guard is the no-summary rule on the button that calls it.
     */
    private fun showSnapshotMode(modeState: MutableState<DashboardState>) {
        modeState.dashboardState = DashboardState.SNAPSHOT
    }
}
