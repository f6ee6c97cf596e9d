/*
 * Starts the desktop application and owns its whole process lifetime. main claims the
 * single-instance guard, queues open requests, starts Koin and builds the core services in order,
 * and releases whatever was already built if a step throws. It then wires the tray, Dock, quit and
 * focus handlers and hands control to the Compose application block, where window visibility
 * follows the LifecycleStateHolder state. Window close without a tray, tray quit and system quit
 * all reach handleQuitRequest, which decides whether to confirm, wait for runs or cancel them.
 * shutdownAndExit then releases resources once, in a fixed order, before exiting.
 */
package com.quameren.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.application
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.durationBucket
import com.quameren.desktop.analytics.AnalyticsSetup
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationEvents
import com.quameren.desktop.automation.TrayController
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.di.AppKoinModules.appModule as appKoinModule
import com.quameren.desktop.di.appModule
import com.quameren.desktop.di.getModule as dependencyKoinModule
import com.quameren.desktop.di.dependencyModule
import com.quameren.desktop.di.projectModule
import com.quameren.desktop.di.ProjectPackageModule.module as projectPackageModule
import com.quameren.desktop.di.workerModule
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.lifecycle.LifecycleState
import com.quameren.desktop.lifecycle.LifecycleStateHolder
import com.quameren.desktop.lifecycle.OpenOutcome
import com.quameren.desktop.lifecycle.OpenRequestQueue
import com.quameren.desktop.lifecycle.SingleInstanceGuard
import com.quameren.desktop.lifecycle.WindowBoundsStore
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.WindowController
import com.quameren.desktop.ui.window.WindowStyler
import com.quameren.desktop.workerplugins.gradle.WorkerGradleDaemons
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.startKoin

private val logger = KotlinLogging.logger("com.quameren.desktop.main")

/**
 * Entry point: runs startup on the calling thread up to application, which then blocks until
 * exitApplication is called; a second launch returns early after the guard reports an existing
 * instance.
 */
fun main(args: Array<String>) {
    // Set before any AWT class is touched, so the macOS menu bar shows this name rather than the
    // main class name.
    System.setProperty("apple.awt.application.name", "Ipek")
    // The dashboard WebView (JavaFX) needs GTK 3.
    System.setProperty("jdk.gtk.version", "3")

    // Only arguments accepted by the queue's filter are forwarded, both to this process and to an
    // already running instance.
    val openRequests = OpenRequestQueue.filterArguments(args)
    // The variable named coordinator holds the single-instance guard object (it is later passed as
    // the singleInstance parameter); it must be closed on every failing path below.
    val coordinator =
        when (val outcome = SingleInstanceGuard.acquire(
            appDataDir = AppPaths.dataDirectory(),
            arguments = openRequests,
        )) {
        is OpenOutcome.Primary -> outcome.coordinator
        // Another instance already handled the launch, so this process ends without starting Koin
        // or any window.
        OpenOutcome.FocusedExisting -> return
        is OpenOutcome.Failed -> {
            // Shown with a null parent because no window exists yet; the process then returns
            // without releasing anything, since nothing was acquired.
            javax.swing.JOptionPane.showMessageDialog(
                null,
                outcome.message,
                "Ipek could not start",
                javax.swing.JOptionPane.ERROR_MESSAGE,
            )
            return
        }
    }

    // Queue the open requests of this launch and accept the ones handed over by later launches.
    openRequests.forEach(OpenRequestQueue::submit)
    // Requests handed over by later launches enter the same queue as this launch's own requests.
    coordinator.setHandoffHandler(OpenRequestQueue::submit)
    registerOpenHandlers()

    val lifecycle = LifecycleStateHolder()
    // Filled in from inside the window composition; until the window is first composed, focus
    // calls and dialogs see null and run without a parent window.
    val activeWindow = AtomicReference<Window?>(null)
    // Holds a no-op until the application block replaces it, so a tray or system quit arriving
    // before the first composition does nothing.
    val quitAction = AtomicReference<() -> Unit>(
        {},
    )
    // Process-wide scope, cancelled at shutdown.
    val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // If Koin fails to start, the guard is closed before rethrowing so a later launch can become
    // primary.
    val koin = try {
        startKoin {
            modules(
                appModule,
                projectModule,
                appKoinModule,
                workerModule,
                dependencyKoinModule(),
                dependencyModule,
                projectPackageModule,
            )
        }.koin
    } catch (error: Throwable) {
        coordinator.close()
        throw error
    }
    // Wire the analytics tracker and record that launch began.
    val analytics = koin.get<AnalyticsTracker>()
    AnalyticsSetup.install(analytics)
    WorkerToolchain.registerAnalytics(analytics)
    // Start time kept for the duration bucket recorded by shutdownAndExit.
    val launchedAt = System.currentTimeMillis()
    analytics.track(AnalyticsEvent.APP_STARTED)

    // Whatever was built so far is released again if startup fails.
    var windowManager: AppWindowManager? = null
    // Trailing underscore separates the workflow run coordinator from the guard object held in
    // coordinator.
    var coordinator_: WorkflowRunCoordinator? = null
    var automationRuntime: AutomationRuntime? = null
    var mcpController: IpekMcpController? = null
    // Services are resolved in this order; each nullable variable stays null until its step
    // succeeds, so the catch block closes only what exists, in roughly reverse order.
    try {
        windowManager = koin.get<AppWindowManager>()
        koin.get<ProjectDatabaseManager>()
        coordinator_ = koin.get<WorkflowRunCoordinator>()
        // Plugin initialization suspends, so startup blocks here until every plugin has
        // initialized.
        runBlocking { koin.get<WorkerPluginManager>().initialize() }
        mcpController = koin.get<IpekMcpController>().apply { startIfEnabled() }
        automationRuntime = koin.get<AutomationRuntime>()
    } catch (error: Throwable) {
        // Each release is wrapped in runCatching so one failing close does not skip the rest; the
        // original error is rethrown at the end.
        runCatching { automationRuntime?.close() }
        runCatching { mcpController?.stop() }
        runCatching { coordinator_?.close() }
        runCatching { koin.get<ProjectDatabaseManager>().closeAll() }
        runCatching { windowManager?.close() }
        runCatching { runBlocking { analytics.flush() } }
        processScope.cancel()
        coordinator.close()
        throw error
    }
    // The try block either assigned all four variables or rethrew, so these checks cannot fail
    // here.
    val appWindows = requireNotNull(windowManager)
    val workflowCoordinator = requireNotNull(coordinator_)
    val runtime = requireNotNull(automationRuntime)
    val mcp = requireNotNull(mcpController)
    val automationStore = koin.get<AutomationStore>()
    val dataDirectoryPreferences = koin.get<SettingsRepository>()
    var trayController: TrayController? = null
    var trayAvailable = false
    // Used by the guard (a later launch), by queue changes, by Dock reopen and by the tray: the
    // window is marked shown and then raised on the event thread.
    val openStoredWindow = { bringWindowToFront(activeWindow, lifecycle) }
    coordinator.setFocusHandler(openStoredWindow)
    OpenRequestQueue.setOnChanged(openStoredWindow)
    registerAppEventHandlers(
        focusWindow = openStoredWindow,
        requestQuit = { quitAction.get().invoke() },
    )
    // Decoding is outside the cleanup block, so a missing icon resource throws from main at this
    // point.
    val trayImage = ImageIO.read(ByteArrayInputStream(readIconBytes()))
    trayController = TrayController(
        store = automationStore,
        coordinator = workflowCoordinator,
        iconImage = trayImage,
        showApp = openStoredWindow,
        reopenApp = {
            openStoredWindow()
            koin.get<AutomationEvents>().emit()
        },
        quitApp = { quitAction.get().invoke() },
        reconcile = runtime::wake,
    ).also { trayAvailable = it.show() }
    // Notification requests from automations go to the tray; the handler answers false when no
    // tray controller is present.
    koin.get<AutomationClient>().setAttentionHandler { ev ->
        trayController?.showNotification(ev.title, ev.message) ?: false
    }
    // Automations start only once startup has succeeded.
    runtime.start()
    lifecycle.markVisible()
    setTaskbarIcon()

    val icon = loadIconPainter()
    val persistedBounds = WindowBoundsStore(dataDirectoryPreferences)

    // Runs the Compose application; its content is recomposed whenever the lifecycle state
    // changes.
    application {
        val appState by lifecycle.state.collectAsState()
        // Remembered for the composition lifetime and shared by every quit path, so
        // shutdownAndExit runs at most once.
        val shutdownStarted = remember { AtomicBoolean(false) }
        val windowState =
            remember { persistedBounds.createWindowState(DpSize(1600.dp, 1000.dp)) }
        // Rebinds the quit action on each recomposition so it captures this ApplicationScope,
        // which shutdownAndExit needs to exit the application.
        quitAction.set {
            handleQuitRequest(
                lifecycle,
                this,
                activeWindow,
                workflowCoordinator,
                runtime,
                processScope,
                koin,
                automationStore,
                shutdownStarted,
                analytics,
                launchedAt,
                coordinator,
                mcp,
                trayController,
                appWindows,
            )
        }
        // Uncaught window exceptions are reported; the user then chooses to restart or quit.
        val windowExceptionFactory = remember(analytics) {
            // The captured exception is flushed before the user's choice acts, because both
            // choices leave the current process.
            WindowExceptionHandlerFactory { window ->
                WindowExceptionHandler { error ->
                    analytics.captureException(error)
                    val choice = ErrorReporter.reportError(window, error)
                    runBlocking { analytics.flush() }
                    when (choice) {
                        ExitAction.RESTART -> ErrorReporter.restart(coordinator, args)
                        ExitAction.QUIT -> exitProcess(1)
                    }
                }
            }
        }
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides windowExceptionFactory) {
            // The window stays composed but invisible while the state is RESIDENT_HIDDEN or
            // TERMINATED; markShown and markHidden toggle it through the collected state.
            androidx.compose.ui.window.Window(
                onCloseRequest = {
                    if (trayAvailable) {
                        lifecycle.markHidden()
                    } else {
                        handleQuitRequest(
                            lifecycle,
                            this,
                            activeWindow,
                            workflowCoordinator,
                            runtime,
                            processScope,
                            koin,
                            automationStore,
                            shutdownStarted,
                            analytics,
                            launchedAt,
                            coordinator,
                            mcp,
                            trayController,
                            appWindows,
                        )
                    }
                },
                state = windowState,
                visible = appState != LifecycleState.RESIDENT_HIDDEN && appState != LifecycleState.TERMINATED,
                title = "Ipek",
                icon = icon,
            ) {
                // Publishes the AWT window for focus requests and dialog parents; it is set again
                // on each recomposition.
                activeWindow.set(window)
                WindowController.setWindow(window)
                // Keyed on the window, so the styler is installed once per window instance and
                // closed when that window leaves the composition.
                DisposableEffect(window) {
                    val windowStyler = WindowStyler.install(window.rootPane)
                    onDispose {
                        windowStyler.close()
                    }
                }
                // Keeps saving bounds changes for as long as this window and state stay the same.
                LaunchedEffect(windowState, window) {
                    persistedBounds.trackWindowBounds(windowState, window)
                }

                if (HostPlatform.isMacOs()) {
                    // Lets content extend under a transparent title bar with its text hidden, so
                    // the app draws its own header area.
                    window.rootPane.apply {
                        putClientProperty("apple.awt.fullWindowContent", true)
                        putClientProperty("apple.awt.transparentTitleBar", true)
                        putClientProperty("apple.awt.windowTitleVisible", false)
                    }
                }
                AppComposable.AppContent()
            }
        }
    }
}

/**
 * Forwards files and URIs opened through the desktop to the open request queue.
 */
private fun registerOpenHandlers() {
    // Without Desktop support no handlers are installed, and files or URIs opened through the
    // system are not received.
    if (!java.awt.Desktop.isDesktopSupported()) return
    // Any failure while registering is swallowed, leaving open requests to come only from launch
    // arguments and later launches.
    runCatching {
        val desktop = java.awt.Desktop.getDesktop()
        if (desktop.isSupported(java.awt.Desktop.Action.APP_OPEN_FILE)) {
            desktop.setOpenFileHandler { event: java.awt.desktop.OpenFilesEvent ->
                event.files.forEach { file -> OpenRequestQueue.submit(file.absolutePath) }
            }
        }
        if (desktop.isSupported(java.awt.Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler { event: java.awt.desktop.OpenURIEvent ->
                OpenRequestQueue.submit(event.uri.toString())
            }
        }
    }
}

/** Sets the taskbar (Dock) icon. */
private fun setTaskbarIcon() {
    // Any failure, including a missing icon resource, leaves the default taskbar icon in place.
    try {
        if (!Taskbar.isTaskbarSupported()) return
        
        val sourceImage = ImageIO.read(ByteArrayInputStream(readIconBytes()))
        
        // Create multi-resolution image for crisp rendering on all displays
        val sizes = listOf(128, 256, 512, 1024)
        // Draws the source scaled into square ARGB images of 128, 256, 512 and 1024 pixels with
        // bicubic interpolation.
        val images = sizes.map { size ->
            val scaled = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            scaled.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                drawImage(sourceImage, 0, 0, size, size, null)
                dispose()
            }
            scaled
        }
        
        // The 128 pixel image is the base; the platform picks the variant that best fits each
        // display's scale.
        val multiResImage = java.awt.image.BaseMultiResolutionImage(*images.toTypedArray())
        Taskbar.getTaskbar().iconImage = multiResImage
    } catch (e: Exception) {
        // Taskbar not supported or failed - non-critical
    }
}

/**
 * Resources are read through the context class loader; a missing file throws
 * IllegalStateException.
 */
private fun readIconBytes(): ByteArray {
    // macOS uses its own icon variant
    val iconFile = if (HostPlatform.isMacOs()) "icon-mac.png" else "icon.png"
    return Thread.currentThread().contextClassLoader.getResourceAsStream(iconFile)
        ?.use { it.readBytes() }
        ?: error("Missing $iconFile from JVM resources")
}

/**
 * Decodes the same icon bytes with Skia for the window icon.
 */
private fun loadIconPainter(): BitmapPainter = BitmapPainter(
    org.jetbrains.skia.Image.makeFromEncoded(readIconBytes())
        .toComposeImageBitmap(),
)

/**
 * Marks the state shown first so the Compose window becomes visible, then raises it on the event
 * thread, since AWT window calls belong there.
 */
private fun bringWindowToFront(
    activeWindowRef: AtomicReference<Window?>,
    lifecycle: LifecycleStateHolder,
) {
    lifecycle.markShown()
    javax.swing.SwingUtilities.invokeLater { wakeAndFocus(activeWindowRef) }
}

/**
 * Asks the OS to bring the whole app forward where supported, then makes the stored window
 * visible, raises it and requests focus; with no stored window only the foreground request runs.
 */
private fun wakeAndFocus(activeWindowRef: AtomicReference<Window?>) {
    runCatching {
        if (java.awt.Desktop.isDesktopSupported() &&
            java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.APP_REQUEST_FOREGROUND)
        ) {
            java.awt.Desktop.getDesktop().requestForeground(true)
        }
    }
    activeWindowRef.get()?.apply {
        isVisible = true
        toFront()
        requestFocus()
    }
}

/**
 * Wires the Dock reopen and system quit events to the given callbacks; any failure during
 * registration is swallowed.
 */
private fun registerAppEventHandlers(
    focusWindow: () -> Unit,
    requestQuit: () -> Unit,
) {
    if (!java.awt.Desktop.isDesktopSupported()) return
    runCatching {
        val desktop = java.awt.Desktop.getDesktop()
        if (desktop.isSupported(java.awt.Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
        }
        // A Dock click brings the window back.
        desktop.addAppEventListener(
            object : java.awt.desktop.AppReopenedListener {
                override fun appReopened(event: java.awt.desktop.AppReopenedEvent) {
                    focusWindow()
                }
            }
        )
        // The system quit is cancelled and handed to the app's own quit flow.
        if (desktop.isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER)) {
            // Cancelling the system quit keeps the JVM alive, so confirmation dialogs and the
            // ordered shutdown decide whether the app really exits.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                requestQuit()
            }
        }
    }
}

/**
 * Shuts the application down once: stops intake, records the close, releases
 * the resources in order and then exits the application.
 */
private fun shutdownAndExit(
    shutdownStarted: AtomicBoolean,
    lifecycle: LifecycleStateHolder,
    applicationScope: androidx.compose.ui.window.ApplicationScope,
    automationRuntime: AutomationRuntime,
    coordinator: WorkflowRunCoordinator,
    processScope: CoroutineScope,
    singleInstance: SingleInstanceGuard,
    mcpController: IpekMcpController,
    analytics: AnalyticsTracker,
    launchedAt: Long,
    koin: org.koin.core.Koin,
    trayController: TrayController?,
    windowManager: AppWindowManager,
) {
    // Only the first caller proceeds; later calls from another quit route return at once.
    if (!shutdownStarted.compareAndSet(false, true)) return
    lifecycle.beginDraining()
    // Stop an active recording before anything else closes.
    runCatching { koin.get<PlanViewModel>().stopAndWait() }
        .onFailure { logger.warn(it) { "Could not stop the recording at shutdown" } }
    // Automations and new runs are stopped before anything is closed, so no new work starts while
    // resources are released.
    automationRuntime.pause()
    coordinator.pauseIntake()
    // The Gradle daemons stop in the background; the thread is joined with a bound before exit.
    val gradleStop = WorkerGradleDaemons.stopInBackground()
    // Tracked before analytics.shutdown so the close event is still recorded; the bucket is
    // derived from the time since launchedAt.
    analytics.track(
        AnalyticsEvent.APP_CLOSED,
        mapOf(
            AnalyticsKey.DURATION_BUCKET to
                durationBucket(System.currentTimeMillis() - launchedAt),
        ),
    )
    // Each close is isolated with runCatching, so one failure does not stop the rest of the
    // sequence.
    runCatching { mcpController.stop() }
    runCatching { trayController?.close() }
    runCatching { automationRuntime.close() }
    runCatching { coordinator.close() }
    runCatching { koin.get<ProjectDatabaseManager>().closeAll() }
    runCatching { windowManager.close() }
    // Sessions are closed with a bound of 5_000; sessions whose checkpoint did not complete are
    // only logged, and shutdown continues.
    val projectDbStore = koin.get<ProjectDbStore>()
    val checkpointWarnings = runBlocking {
        projectDbStore.closeAllSessions(5_000)
    }.filterNot { it.checkpointComplete }
    checkpointWarnings.forEach { warning ->
        logger.warn { "Project DB closed with an incomplete checkpoint: ${warning.detail}" }
    }
    // Waits up to 10_000 ms for the daemon-stopping work started above; a null result from
    // stopInBackground skips the wait.
    runCatching { gradleStop?.join(10_000) }
    analytics.shutdown()
    // When called from a processScope coroutine, cancelling the scope does not interrupt the
    // non-suspending calls that follow, so terminate, guard release and exit still run.
    processScope.cancel()
    lifecycle.terminate()
    singleInstance.close()
    // Posted to the event thread because this can run on an IO coroutine thread.
    SwingUtilities.invokeLater { applicationScope.exitApplication() }
}

/**
 * Handles a quit request from any route. The user confirms first when a
 * recording, active automations or workflow runs would be affected; otherwise
 * the application shuts down right away.
 */
private fun handleQuitRequest(
    lifecycle: LifecycleStateHolder,
    applicationScope: androidx.compose.ui.window.ApplicationScope,
    activeWindowRef: AtomicReference<Window?>,
    coordinator: WorkflowRunCoordinator,
    automationRuntime: AutomationRuntime,
    processScope: CoroutineScope,
    koin: org.koin.core.Koin,
    automationStore: AutomationStore,
    shutdownStarted: AtomicBoolean,
    analytics: AnalyticsTracker,
    launchedAt: Long,
    singleInstance: SingleInstanceGuard,
    mcpController: IpekMcpController,
    trayController: TrayController?,
    windowManager: AppWindowManager,
) {
    // A false result means the lifecycle refused the quit, so nothing is shown; every branch that
    // declines below must call restore.
    if (!lifecycle.requestQuit()) return
    // Ask before stopping an active recording.
    if (runCatching { koin.get<PlanViewModel>().isCapturing }.getOrDefault(false)) {
        val discard = javax.swing.JOptionPane.showConfirmDialog(
            activeWindowRef.get(),
            "Ipek is recording. Stop and save the recording, then quit?",
            "Quit Ipek",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.WARNING_MESSAGE,
        )
        if (discard != javax.swing.JOptionPane.OK_OPTION) {
            lifecycle.restore()
            return
        }
    }
    // A failing store lookup counts as zero active automations, so quitting then asks no
    // automation question.
    val activeAutomations =
        runCatching { automationStore.activeAutomationIds().size }.getOrDefault(0)
    // Example: 3 active automations give the plural sentence; this text is only appended to the
    // active-runs dialog.
    val automationSummary = when {
        activeAutomations == 0 -> ""
        activeAutomations == 1 -> "\n\nQuitting will also stop 1 active automation from starting."
        else -> "\n\nQuitting will also stop $activeAutomations active automations from starting."
    }
    // With no active runs there are three outcomes: quit at once when no automations are active,
    // otherwise confirm first and restore the lifecycle on cancel.
    if (!coordinator.hasActiveRuns()) {
        if (activeAutomations == 0) {
            shutdownAndExit(
                shutdownStarted,
                lifecycle,
                applicationScope,
                automationRuntime,
                coordinator,
                processScope,
                singleInstance,
                mcpController,
                analytics,
                launchedAt,
                koin,
                trayController,
                windowManager,
            )
            return
        }
        val choice = javax.swing.JOptionPane.showConfirmDialog(
            activeWindowRef.get(),
            "Quit Ipek and stop $activeAutomations active " +
                "${if (activeAutomations == 1) "automation" else "automations"} from starting?",
            "Quit Ipek",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.WARNING_MESSAGE,
        )
        if (choice == javax.swing.JOptionPane.OK_OPTION) {
            shutdownAndExit(
                shutdownStarted,
                lifecycle,
                applicationScope,
                automationRuntime,
                coordinator,
                processScope,
                singleInstance,
                mcpController,
                analytics,
                launchedAt,
                koin,
                trayController,
                windowManager,
            )
        } else {
            lifecycle.restore()
        }
        return
    }
    val message = buildString {
        append("Ipek still has active or queued workflow runs. What should it do?")
        append(automationSummary)
    }
    val options = arrayOf("Wait and quit", "Cancel runs and quit", "Keep Ipek open")
    // Returns the chosen index; closing the dialog yields a value outside 0 and 1, which lands in
    // the else branch and keeps the app open.
    when (
        javax.swing.JOptionPane.showOptionDialog(
            activeWindowRef.get(),
            message,
            "Quit Ipek",
            javax.swing.JOptionPane.DEFAULT_OPTION,
            javax.swing.JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[0],
        )
    ) {
        // Wait: stop intake, then shut down once the runs are done; if a worker
        // hangs, resume and stay open.
        0 -> {
            lifecycle.beginDraining()
            automationRuntime.pause()
            coordinator.pauseIntake()
            // Waiting happens off the event thread; awaitNoHungRuns returning false means a run is
            // stuck, so intake and automations are resumed in the reverse order they were paused.
            processScope.launch {
                val idle = coordinator.awaitNoHungRuns()
                if (idle) {
                    shutdownAndExit(
                        shutdownStarted,
                        lifecycle,
                        applicationScope,
                        automationRuntime,
                        coordinator,
                        processScope,
                        singleInstance,
                        mcpController,
                        analytics,
                        launchedAt,
                        koin,
                        trayController,
                        windowManager,
                    )
                } else {
                    coordinator.resumeIntake()
                    automationRuntime.resume()
                    lifecycle.restore()
                    SwingUtilities.invokeLater {
                        javax.swing.JOptionPane.showMessageDialog(
                            activeWindowRef.get(),
                            "A worker is not responding, so Ipek cannot finish a safe shutdown. " +
                                "Ipek remains open; restart may be required.",
                            "A worker is not responding",
                            javax.swing.JOptionPane.ERROR_MESSAGE,
                        )
                    }
                }
            }
        }
        // Cancel: cancel all runs and wait a bounded time for them to stop; if
        // they do not, resume and stay open.
        1 -> {
            lifecycle.beginDraining()
            automationRuntime.pause()
            coordinator.pauseIntake()
            coordinator.cancelAllRuns()
            processScope.launch {
                // withTimeoutOrNull returns null after 31_000 ms, so comparing with true turns a
                // timeout into false and keeps the app open.
                val idle = withTimeoutOrNull(31_000L) {
                    coordinator.awaitIdle()
                    true
                } == true
                if (idle) {
                    shutdownAndExit(
                        shutdownStarted,
                        lifecycle,
                        applicationScope,
                        automationRuntime,
                        coordinator,
                        processScope,
                        singleInstance,
                        mcpController,
                        analytics,
                        launchedAt,
                        koin,
                        trayController,
                        windowManager,
                    )
                } else {
                    coordinator.resumeIntake()
                    automationRuntime.resume()
                    lifecycle.restore()
                    SwingUtilities.invokeLater {
                        javax.swing.JOptionPane.showMessageDialog(
                            activeWindowRef.get(),
                            "One or more workers did not stop. Ipek remains open so it does " +
                                "not claim they were safely cancelled. Restart may be required.",
                            "A worker is not responding",
                            javax.swing.JOptionPane.ERROR_MESSAGE,
                        )
                    }
                }
            }
        }
        else -> lifecycle.restore()
    }
}
