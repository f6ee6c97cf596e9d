/*
 * Builds the main window's Compose content and runs the quit and shutdown flow. MainWindow stores
 * a quit callback in shutdownRef that leads to quitRequested, installs a per-window exception
 * handler through a composition local, and renders MainWindowBody. quitRequested asks the user
 * about recording, queued work and active runs. It then either resumes the lifecycle or reaches
 * performShutdown, directly or from a coroutine that first waits for the queue and runtime.
 * performShutdown is guarded by a shared AtomicBoolean, so only its first call proceeds. The two
 * shutdownWhen… helpers reach the same teardown after a wait, or keep the app open with an error
 * dialog.
 */
package com.quameren.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.launch.LifecycleController
import com.quameren.desktop.launch.MainWindowFactory
import com.quameren.desktop.launch.ProjectForwarder
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.domain.usecases.builder.AutomationQueue
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.platform.OsSupport
import com.quameren.desktop.ui.WindowController
import com.quameren.desktop.ui.window.TitleBarStyler

import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.swing.JOptionPane
import javax.swing.SwingUtilities

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.Koin
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.ExceptionAnalytics
import com.quameren.desktop.analytics.durationBucket
import com.quameren.desktop.automation.AutomationController
import com.quameren.desktop.automation.AutomationHost
import com.quameren.desktop.automation.persistence.ActiveRunStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.CheckpointRepository
import com.quameren.desktop.datastore.PendingCheckpoint
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.workerplugins.gradle.WorkerGradleDaemons
import kotlin.system.exitProcess
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Content and shutdown wiring for the single main window.
 */
internal object MainWindowContent {

    /**
     * Publishes the AWT window to windowRef and WindowController, ties title-bar styling and
     * window-state observation to the composition's lifetime, applies macOS title-bar properties,
     * and then renders App().
     */
    @Composable
    fun WindowContent(
        windowRef: java.util.concurrent.atomic.AtomicReference<Window?>,
        state: WindowState,
        factory: MainWindowFactory,
        windowScope: FrameWindowScope,
    ) {
        // This runs on every recomposition, not only the first, so windowRef keeps the current
        // window that dialogs use as their parent and that performShutdown hides.
        windowRef.set(windowScope.window)
        WindowController.setWindow(windowScope.window)

        // Keyed on the window, so if the window object changes the old styler handle is closed and
        // a new one is made; onDispose also closes it when this content leaves composition.
        DisposableEffect(windowScope.window) {
            val handler = TitleBarStyler.styleRootPane(windowScope.window.rootPane)
            onDispose { handler.close() }
        }

        // The observing coroutine is cancelled and restarted whenever state or the window changes,
        // and is cancelled when the effect leaves composition.
        LaunchedEffect(state, windowScope.window) {
            factory.observe(state, windowScope.window)
        }

        // These client properties only matter to the macOS AWT peer: content extends under a
        // transparent title bar and the title text is hidden.
        if (OsSupport.isMac()) {
            windowScope.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            windowScope.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            windowScope.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        }

        App()
    }

    /** Shuts down once the queue reports idle; otherwise stays open and tells the user why. */
    suspend fun shutdownWhenIdle(
        queue: AutomationQueue,
        runtime: AutomationRuntime,
        lifecycle: LifecycleController,
        shutdownPending: AtomicBoolean,
        windowRef: AtomicReference<Window?>,
        windowScope: ApplicationScope,
        analytics: AnalyticsTracker,
        sessionStartMs: Long,
        koin: Koin,
        scope: CoroutineScope,
        forwarder: ProjectForwarder,
        mcpController: IpekMcpController,
        mainWindowRefObj: Ref.ObjectRef<AutomationController?>,
        automationHost: AutomationHost,
    ) {
        // awaitIdle yields a Boolean: true leads to full teardown, while false keeps the app
        // running and tells the user why.
        val idle = queue.awaitIdle()
        if (idle) {
            performShutdown(
                lifecycle,
                windowScope,
                windowRef,
                queue,
                runtime,
                scope,
                koin,
                shutdownPending,
                analytics,
                sessionStartMs,
                forwarder,
                mcpController,
                mainWindowRefObj,
                automationHost,
            )
        } else {
            // Clear the queue, reset the held runtime, resume automation, and explain
            // Ipek remains open.
            queue.cancelPending()
            // Stopping the runtime before resuming the lifecycle means the app is back in a usable
            // state, with no held runtime work, once the dialog appears.
            runtime.stop()
            lifecycle.resume()
            // Posted with invokeLater because this suspend function may run off the Swing event
            // thread. If windowRef holds null, JOptionPane uses a default parent frame.
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    windowRef.get(),
                    "A worker is not responding, so Ipek cannot finish a safe shutdown. " +
                        "Ipek remains open; restart may be required.",
                    "A worker is not responding",
                    JOptionPane.ERROR_MESSAGE,
                )
            }
        }
    }

    /**
     * Waits, with a hard ceiling, for every worker to confirm it stopped before
     * beginning shutdown, and keeps Ipek open if one will not.
     */
    suspend fun shutdownWhenWorkersStopped(
        queue: AutomationQueue,
        runtime: AutomationRuntime,
        lifecycle: LifecycleController,
        shutdownPending: AtomicBoolean,
        windowRef: AtomicReference<Window?>,
        windowScope: ApplicationScope,
        analytics: AnalyticsTracker,
        sessionStartMs: Long,
        koin: Koin,
        scope: CoroutineScope,
        forwarder: ProjectForwarder,
        mcpController: IpekMcpController,
        mainWindowRefObj: Ref.ObjectRef<AutomationController?>,
        automationHost: AutomationHost,
    ) {
        // withTimeoutOrNull yields null when 31_000 ms pass first, and the elvis turns that into
        // false. For example, workers confirming after 12 s give true, while none confirming by 31
        // s gives false.
        val stopped = withTimeoutOrNull(31_000L) {
            queue.awaitWorkersStopped()
            true
        } ?: false
        if (stopped == true) {
            performShutdown(
                lifecycle,
                windowScope,
                windowRef,
                queue,
                runtime,
                scope,
                koin,
                shutdownPending,
                analytics,
                sessionStartMs,
                forwarder,
                mcpController,
                mainWindowRefObj,
                automationHost,
            )
        } else {
            // This is the same recovery as in shutdownWhenIdle: pending work is dropped, the
            // runtime is stopped and the lifecycle resumes so the user can keep working.
            queue.cancelPending()
            runtime.stop()
            lifecycle.resume()
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    windowRef.get(),
                    "One or more workers did not stop. Ipek remains open so it does " +
                        "not claim they were safely cancelled. Restart may be required.",
                    "A worker is not responding",
                    JOptionPane.ERROR_MESSAGE,
                )
            }
        }
    }
}

/**
 * This is the composable entry for the main window. Its parameters are passed on to the quit flow
 * and to MainWindowBody without changes.
 */
@Composable
fun ApplicationScope.MainWindow(
    lifecycle: LifecycleController,
    shutdownRef: AtomicReference<(() -> Unit)?>,
    tracker: AnalyticsTracker,
    windowFactory: MainWindowFactory,
    windowRef: AtomicReference<Window?>,
    automationQueue: com.quameren.desktop.domain.usecases.builder.AutomationQueue,
    automationRuntime: com.quameren.desktop.automation.runtime.AutomationRuntime,
    coroutineScope: CoroutineScope,
    koin: org.koin.core.Koin,
    activeRunStore: com.quameren.desktop.automation.persistence.ActiveRunStore,
    startTimeMillis: Long,
    projectForwarder: ProjectForwarder,
    mcpController: com.quameren.desktop.mcp.IpekMcpController,
    automationController: Ref.ObjectRef<AutomationController?>,
    automationHost: AutomationHost,
    iconPainter: BitmapPainter,
    stopFlag: Ref.BooleanRef,
    preferences: PreferenceStore,
) {
    // collectAsState recomposes this function whenever the lifecycle state changes, and the new
    // session value flows down to MainWindowBody.
    val session by lifecycle.state.collectAsState()
    // Ensures the shutdown sequence runs only once.
    val shutdownStarted = remember { AtomicBoolean(false) }
    // Remembered so that the window's size and position state lives across recompositions. The
    // factory receives 1600×1000 dp as the requested size.
    val windowState = remember { windowFactory.state(DpSize(1600.dp, 1000.dp)) }
    // The lambda is reassigned on each recomposition. It captures this ApplicationScope as scope,
    // which lets performShutdown call exitApplication. Invoking shutdownRef.get() starts the
    // confirmation flow in quitRequested.
    shutdownRef.set {
        quitRequested(
            lifecycle = lifecycle,
            scope = this,
            windowRef = windowRef,
            automationQueue = automationQueue,
            automationRuntime = automationRuntime,
            coroutineScope = coroutineScope,
            koin = koin,
            activeRunStore = activeRunStore,
            shutdownStarted = shutdownStarted,
            tracker = tracker,
            startTimeMillis = startTimeMillis,
            projectForwarder = projectForwarder,
            mcpController = mcpController,
            automationController = automationController,
            automationHost = automationHost,
        )
    }
    // Remembered per tracker so the factory instance stays stable across recompositions.
    val handlerFactory =
        remember(tracker) {
            // Each window gets a handler bound to that window, so error dialogs and reports refer
            // to the window that failed.
            WindowExceptionHandlerFactory { window -> exceptionHandlerFor(tracker, window) }
        }
    // Windows composed inside this provider, including the one MainWindowBody creates, pick up the
    // handler factory from the composition local.
    CompositionLocalProvider(
        LocalWindowExceptionHandlerFactory provides handlerFactory,
    ) {
        MainWindowBody(
            windowState = windowState,
            iconPainter = iconPainter,
            session = session,
            stopFlag = stopFlag,
            scope = this,
            lifecycle = lifecycle,
            preferences = preferences,
            koin = koin,
            windowRef = windowRef,
            automationQueue = automationQueue,
            automationRuntime = automationRuntime,
            coroutineScope = coroutineScope,
            activeRunStore = activeRunStore,
            shutdownStarted = shutdownStarted,
            tracker = tracker,
            startTimeMillis = startTimeMillis,
            projectForwarder = projectForwarder,
            mcpController = mcpController,
            automationController = automationController,
            automationHost = automationHost,
            windowFactory = windowFactory,
        )
    }
}

/**
 * Kept as a function so logger().warn can take it as a lazily evaluated message through a function
 * reference.
 */
private fun stopFailureMessage() = "Could not stop the recording at shutdown"

/**
 * Includes the checkpoint's name so the warning identifies which checkpoint was left incomplete.
 */
private fun checkpointMessage(pendingCheckpoint: PendingCheckpoint) =
    "Project DB closed with an incomplete checkpoint: ${pendingCheckpoint.name}"

/**
 * Tears the app down in a fixed order. The window is hidden, work is stopped, services are closed,
 * checkpoints are reported, the Gradle daemon stop is awaited, analytics are flushed, and finally
 * the app exits on the event thread.
 */
private fun performShutdown(
    lifecycle: LifecycleController,
    scope: ApplicationScope,
    windowRef: AtomicReference<Window?>,
    automationQueue: AutomationQueue,
    automationRuntime: AutomationRuntime,
    coroutineScope: CoroutineScope,
    koin: Koin,
    shutdownStarted: AtomicBoolean,
    tracker: AnalyticsTracker,
    startTimeMillis: Long,
    projectForwarder: ProjectForwarder,
    mcpController: com.quameren.desktop.mcp.IpekMcpController,
    automationController: Ref.ObjectRef<AutomationController?>,
    automationHost: AutomationHost,
) {
    // compareAndSet lets only the first caller through. A second path that reaches shutdown, such
    // as a drain coroutine racing a direct quit, returns here without repeating the teardown.
    if (!shutdownStarted.compareAndSet(false, true)) return
    lifecycle.beginClosing()
    // The window is hidden before the slower teardown begins. This happens directly when already
    // on the event dispatch thread, and otherwise is posted there.
    windowRef.get()?.let { window ->
        if (SwingUtilities.isEventDispatchThread()) {
            window.isVisible = false
        } else {
            SwingUtilities.invokeLater { window.isVisible = false }
        }
    }
    // A failure to stop recording is logged as a warning and does not halt the shutdown.
    koin.runCatching { get<PlanViewModel>().stopRecording() }
        .onFailure { logger().warn(it, ::stopFailureMessage) }
    // New runs are stopped and the queue closed to new work before any component is closed below.
    automationRuntime.stopAll()
    automationQueue.stopAccepting()
    // The daemon stop is started now and joined near the end, so it overlaps the rest of the
    // teardown. A null handle means the later join is skipped.
    val workerGradleDaemonHalt = WorkerGradleDaemons.stopInBackground()
    // The bucket comes from the elapsed session time. For example, a start of 1_000 and a current
    // time of 61_000 give 60_000 ms passed to durationBucket.
    tracker.track(
        AnalyticsEvent.APP_CLOSED,
        mapOf(AnalyticsKey.DURATION_BUCKET.pairWith(durationBucket(System.currentTimeMillis() - startTimeMillis))),
    )
    // Each close is wrapped in runCatching, so an exception from one is discarded and the next
    // close still runs.
    runCatching { mcpController.stop() }
    runCatching { automationController.element?.close() }
    runCatching { automationRuntime.close() }
    runCatching { automationQueue.close() }
    // The project databases are closed before pending checkpoints are read, so the report reflects
    // their state after closing.
    runCatching { koin.get<ProjectDatabaseManager>().closeAll() }
    runCatching { automationHost.close() }
    // Log checkpoints that were left incomplete when the project databases closed.
    val pendingCheckpoints = runBlocking {
        koin.get<CheckpointRepository>().pendingCheckpoints(5_000L)
    }
    // Complete checkpoints are skipped, and each incomplete one produces its own warning.
    pendingCheckpoints
        .filterNot { it.isComplete }
        .forEach { checkpoint -> logger().warn { checkpointMessage(checkpoint) } }
    // Wait a bounded time for the Gradle daemons to stop.
    runCatching { workerGradleDaemonHalt?.join(10_000L) }
    // Analytics are flushed before the coroutine scope is cancelled and the lifecycle terminated.
    tracker.flush()
    // This also cancels any drain coroutine from quitRequested, including the one that may be
    // running this function. Cancellation is cooperative, so the non-suspending calls that follow
    // still run.
    coroutineScope.cancel()
    lifecycle.terminate()
    projectForwarder.close()
    // Exiting the application is the last step and is posted to the event dispatch thread.
    SwingUtilities.invokeLater {
        scope.exitApplication()
    }
}

/**
 * Handles a quit request. It confirms with the user when needed and either resumes the lifecycle
 * or starts shutdown. Every path that keeps the app open calls lifecycle.resume().
 */
private fun quitRequested(
    lifecycle: LifecycleController,
    scope: ApplicationScope,
    windowRef: AtomicReference<Window?>,
    automationQueue: AutomationQueue,
    automationRuntime: AutomationRuntime,
    coroutineScope: CoroutineScope,
    koin: Koin,
    activeRunStore: ActiveRunStore,
    shutdownStarted: AtomicBoolean,
    tracker: AnalyticsTracker,
    startTimeMillis: Long,
    projectForwarder: ProjectForwarder,
    mcpController: com.quameren.desktop.mcp.IpekMcpController,
    automationController: Ref.ObjectRef<AutomationController?>,
    automationHost: AutomationHost,
) {
    // A false result from requestQuit ends the request here without any dialog.
    if (!lifecycle.requestQuit()) return
    // Ask before quitting while a recording is in progress.
    val recording = runCatching { koin.get<PlanViewModel>().isRecording() }.getOrDefault(false)
    // The dialog appears only while recording, because of short-circuiting. Closing the dialog
    // counts as not OK. Accepting does not stop recording here; performShutdown does that later.
    if (recording && JOptionPane.showConfirmDialog(
            windowRef.get(),
            "Ipek is recording. Stop and save the recording, then quit?",
            "Quit Ipek",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
        ) != JOptionPane.OK_OPTION
    ) {
        lifecycle.resume()
        return
    }
    // The count of stored runs, with 0 on failure. It is read before branching because both the
    // active-work message and the later prompt use it.
    val activeRuns =
        activeRunStore.runCatching { runs().size }.getOrDefault(0)
    // This branch always returns, so the active-runs prompt below is reached only when the queue
    // reports no active work.
    if (automationQueue.hasActiveWork) {
        val message = buildString {
            append("Ipek still has active or queued workflow runs. What should it do?")
            // For example, 1 gives "…stop 1 active automation from starting." and 3 gives "…stop 3
            // active automations from starting."
            if (activeRuns > 0) {
                append("\n\nQuitting will also stop ")
                append(activeRuns)
                append(if (activeRuns == 1) {
                    " active automation from starting."
                } else {
                    " active automations from starting."
                })
            }
        }
        // The dialog returns the index of the chosen button: 0 is wait, 1 is cancel, 2 is keep
        // open. Closing it returns JOptionPane.CLOSED_OPTION, which falls into else just like keep
        // open.
        when (
            JOptionPane.showOptionDialog(
                windowRef.get(),
                message,
                "Quit Ipek",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                arrayOf("Wait and quit", "Cancel runs and quit", "Keep Ipek open"),
                "Wait and quit",
            )
        ) {
            // Draining begins, the runtime stops new runs and the queue stops accepting work. The
            // remaining wait happens off the calling thread in coroutineScope.
            0 -> {
                lifecycle.startDraining()
                automationRuntime.stopAll()
                automationQueue.stopAccepting()
                // Let the remaining runs finish, then shut down.
                coroutineScope.launch {
                    // A false result from awaitIdle gives the same recovery as shutdownWhenIdle's
                    // failure branch. return@launch ends only this coroutine, and the app stays
                    // open.
                    if (!automationQueue.awaitIdle()) {
                        automationQueue.cancelPending()
                        automationRuntime.stop()
                        lifecycle.resume()
                        SwingUtilities.invokeLater {
                            JOptionPane.showMessageDialog(
                                windowRef.get(),
                                "A worker is not responding, so Ipek cannot finish a safe shutdown. " +
                                    "Ipek remains open; restart may be required.",
                                "A worker is not responding",
                                JOptionPane.ERROR_MESSAGE,
                            )
                        }
                        return@launch
                    }
                    // Shutdown starts only after the queue and then the runtime have both gone
                    // idle.
                    automationRuntime.awaitIdle()
                    performShutdown(
                        lifecycle, scope, windowRef, automationQueue, automationRuntime, coroutineScope,
                        koin, shutdownStarted, tracker, startTimeMillis,
                        projectForwarder, mcpController, automationController, automationHost,
                    )
                }
            }
            // cancelAll comes after stopAccepting, so no new work can be queued between cancelling
            // and waiting. Here the result of awaitIdle is not checked, and shutdown follows
            // either way.
            1 -> {
                lifecycle.startDraining()
                automationRuntime.stopAll()
                automationQueue.stopAccepting()
                automationQueue.cancelAll()
                // Wait for the cancelled runs to wind down, then shut down.
                coroutineScope.launch {
                    automationQueue.awaitIdle()
                    automationRuntime.awaitIdle()
                    performShutdown(
                        lifecycle, scope, windowRef, automationQueue, automationRuntime, coroutineScope,
                        koin, shutdownStarted, tracker, startTimeMillis,
                        projectForwarder, mcpController, automationController, automationHost,
                    )
                }
            }
            else -> lifecycle.resume()
        }
        // Shutdown for options 0 and 1 happens inside the launched coroutine, so this return keeps
        // the prompt and direct shutdown below from also running.
        return
    }
    // For example, 2 active runs produce "…stop 2 active automations from starting?"; declining or
    // closing the dialog keeps the app open.
    if (activeRuns > 0) {
        val message = "Quit Ipek and stop $activeRuns active " +
            (if (activeRuns == 1) "automation" else "automations") + " from starting?"
        if (JOptionPane.showConfirmDialog(
                windowRef.get(),
                message,
                "Quit Ipek",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
            ) != JOptionPane.OK_OPTION
        ) {
            lifecycle.resume()
            return
        }
    }
    // With no active queue work and the user's consent, shutdown runs directly on the calling
    // thread.
    performShutdown(
        lifecycle,
        scope,
        windowRef,
        automationQueue,
        automationRuntime,
        coroutineScope,
        koin,
        shutdownStarted,
        tracker,
        startTimeMillis,
        projectForwarder,
        mcpController,
        automationController,
        automationHost,
    )
}

/**
 * Wraps handleWindowException so that each handler carries its own window and tracker.
 */
private fun exceptionHandlerFor(
    tracker: AnalyticsTracker,
    window: Window,
): WindowExceptionHandler =
    WindowExceptionHandler { throwable -> handleWindowException(tracker, window, throwable) }

private fun handleWindowException(
    tracker: AnalyticsTracker,
    window: Window,
    throwable: Throwable,
) {
    // The exception is reported before the error dialog, and analytics are flushed once
    // reportError returns its action. This way the report is flushed before a possible exit.
    ExceptionAnalytics.report(tracker, throwable)
    val action = ErrorReporter.reportError(window, throwable)
    ExceptionAnalytics.flush(tracker)
    when (action) {
        ExitAction.RESTART -> ErrorReporter.restart()
        ExitAction.QUIT -> {
            // exitProcess(1) ends the JVM with status 1 right away, without running
            // performShutdown's teardown.
            exitProcess(1)
        }
    }
}
