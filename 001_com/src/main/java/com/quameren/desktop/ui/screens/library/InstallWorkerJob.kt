/*
 * Runs one worker plugin install as a suspending call. It records a start event with the listing's
 * id, version, state and category, asks the installer to install the catalog entry, and branches
 * on the three install results. Installed and AlreadyInstalled both record a completion event and
 * show a snackbar. Both raise completedCount, but only a fresh install raises installedCount. A
 * Failed result or a thrown error records a failure event and shows a snackbar. Cancellation is
 * rethrown, and the plugin id is removed from the shared pending list on every exit.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.marketplace.MarketplaceListing
import com.quameren.desktop.domain.marketplace.PluginInstallResult
import com.quameren.desktop.domain.marketplace.PluginInstaller

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Installs a marketplace worker plugin, reports the outcome to analytics and the snackbar,
 * and always clears the plugin's pending mark when done.
 */
internal class InstallWorkerJob(
    private val tracker: AnalyticsTracker,
    private val listing: MarketplaceListing,
    private val installer: PluginInstaller,
    private val pending: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val installedCount: MutableState<Int>,
    private val completedCount: MutableState<Int>,
) {
    /**
     * Callers run the job by invoking the object directly. The start event sits inside the try, so
     * a tracker error there is handled like any other unexpected error and still clears pending.
     */
    suspend operator fun invoke() {
        try {
            // The marketplace state is sent as its enum name in lower case.
            tracker.track(
                AnalyticsEvent.MARKETPLACE_INSTALL_STARTED,
                mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID.keyed(listing.pluginId),
                    AnalyticsKey.WORKER_VERSION.keyed(listing.entry.latestVersion),
                    AnalyticsKey.MARKETPLACE_STATE.keyed(listing.state.name.lowercase()),
                    AnalyticsKey.WORKER_CATEGORY.keyed(listing.entry.category),
                ),
            )
            // The result type picks the branch, and exceptions thrown by the installer go to the
            // catch blocks below.
            when (val result = installer.install(listing.entry)) {
                is PluginInstallResult.Installed -> {
                    // The completion event takes the plugin id and version from the result, not
                    // from the listing, and adds whether the install was an update.
                    tracker.track(
                        AnalyticsEvent.MARKETPLACE_INSTALL_COMPLETED,
                        mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID.keyed(result.pluginId),
                            AnalyticsKey.WORKER_VERSION.keyed(result.versionNumber),
                            AnalyticsKey.WAS_UPDATE.keyed(result.wasUpdate),
                            AnalyticsKey.RESULT.keyed("installed"),
                        ),
                    )
                    showSnackbarMessage(scope, snackbarHostState, "Installed “${listing.entry.displayName}”")
                    // For example, installing two workers where the second is already installed
                    // raises installedCount by 1 and completedCount by 2. A failure changes
                    // neither counter.
                    installedCount.value += 1
                    completedCount.value += 1
                }

                is PluginInstallResult.AlreadyInstalled -> {
                    // This case is recorded as a completed install with result already_installed
                    // and no update flag.
                    tracker.track(
                        AnalyticsEvent.MARKETPLACE_INSTALL_COMPLETED,
                        mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID.keyed(result.pluginId),
                            AnalyticsKey.WORKER_VERSION.keyed(result.versionNumber),
                            AnalyticsKey.RESULT.keyed("already_installed"),
                        ),
                    )
                    showSnackbarMessage(
                        scope,
                        snackbarHostState,
                        "“${listing.entry.displayName}” is already installed",
                    )
                    completedCount.value += 1
                }

                is PluginInstallResult.Failed -> {
                    tracker.track(
                        AnalyticsEvent.MARKETPLACE_INSTALL_FAILED,
                        mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID.keyed(listing.pluginId),
                            AnalyticsKey.REASON.keyed(result.reason),
                        ),
                    )
                    // The full reason text goes into the snackbar here, without being cut to its
                    // first line.
                    showSnackbarMessage(scope, snackbarHostState, "Install failed: ${result.reason}")
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrowing lets coroutine cancellation keep propagating instead of being reported as
            // a failed install, and the finally block still runs.
            throw cancellation
        } catch (throwable: Throwable) {
            // The analytics reason is a fixed value, and the exception message appears only in the
            // snackbar, with unexpected error used when the message is null.
            tracker.track(
                AnalyticsEvent.MARKETPLACE_INSTALL_FAILED,
                mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID.keyed(listing.pluginId),
                    AnalyticsKey.REASON.keyed("unexpected_error"),
                ),
            )
            showSnackbarMessage(
                scope,
                snackbarHostState,
                "Install failed: ${throwable.message ?: "unexpected error"}",
            )
        } finally {
            // The plugin id is cleared even after cancellation or an error. If the id is absent,
            // nothing changes.
            pending.remove(listing.pluginId)
        }
    }
}
