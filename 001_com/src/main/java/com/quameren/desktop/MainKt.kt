/*
 * Starts the desktop app. It first decides whether this process becomes the primary instance;
 * otherwise it forwards any opened project to the running instance and exits. Open requests from
 * command-line arguments, OS open-file and open-URI events, and other instances all end up in
 * OpenRequestQueue once this process is primary. The Koin container is built only after that
 * decision, and automation pieces are resolved in a fixed order, with whatever was already created
 * released if a later step fails. The window reference, restore action and lifecycle controller
 * are shared between the Compose window, the automation controller and the OS app-event handlers.
 */
package com.quameren.desktop

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsSetup
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.AutomationController
import com.quameren.desktop.automation.AutomationHost
import com.quameren.desktop.automation.AutomationService
import com.quameren.desktop.automation.AutomationShutdown
import com.quameren.desktop.automation.persistence.ActiveRunStore
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.data.services.AnalyticsHolder
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.di.automationModule
import com.quameren.desktop.di.controllerModule
import com.quameren.desktop.di.coreModule
import com.quameren.desktop.di.dataModule
import com.quameren.desktop.di.networkModule
import com.quameren.desktop.di.repositoryModule
import com.quameren.desktop.di.serviceModule
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.domain.usecases.builder.AutomationQueue
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.platform.AppPaths
import com.quameren.desktop.platform.OsSupport
import com.quameren.desktop.launch.LaunchResult
import com.quameren.desktop.launch.LifecycleController
import com.quameren.desktop.launch.MainWindowFactory
import com.quameren.desktop.launch.OpenRequestQueue
import com.quameren.desktop.launch.ProjectForwarder
import com.quameren.desktop.launch.StartupArgBuffer
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.Desktop
import java.awt.RenderingHints
import java.awt.Taskbar
import java.awt.Window
import java.awt.desktop.AppReopenedListener
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Image as SkiaImage
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

/**
 * Logger used by registerFileHandlers when the desktop handlers cannot be installed.
 */
val logger: KLogger = KotlinLogging.logger("com.quameren.desktop.main")

fun main(args: Array<String>) {
    // Set before any Desktop or Taskbar call below touches AWT.
    System.setProperty("apple.awt.application.name", "Ipek")

    val startupBuffer = StartupArgBuffer()
    // Registered before the launch decision so that open events the OS sends during startup are
    // buffered rather than lost; the result is true only if at least one handler was installed.
    val fileHandlersRegistered = registerFileHandlers(startupBuffer::deliver)

    val appDataDir = AppPaths.getAppDataDir()
    // Keeps only the arguments filterOpenable accepts, so an empty list means nothing to open.
    val startupPaths = OpenRequestQueue.filterOpenable(args)
    val coordinator =
        when (val launch = ProjectForwarder.launch(appDataDir, startupPaths)) {
            is LaunchResult.Primary -> launch.coordinator
            LaunchResult.FocusedExisting -> {
                // Another instance owns the app; hand any opened project over to it and exit.
                startupBuffer.setSink { forwardProject(appDataDir, it) }
                // On macOS a launched project can arrive as an open-file event instead of an
                // argument, so with no arguments and handlers installed the buffer gets a bounded
                // wait (2000L) before exiting.
                if (OsSupport.isMac() && fileHandlersRegistered && startupPaths.isEmpty()) {
                    startupBuffer.awaitReady(2000L)
                }
                exitProcess(0)
            }
            is LaunchResult.Failed -> {
                // The error dialog blocks until dismissed, then the process exits with status 1.
                JOptionPane.showMessageDialog(
                    null,
                    launch.message,
                    "Ipek could not start",
                    JOptionPane.ERROR_MESSAGE,
                )
                exitProcess(1)
            }
        }

    // Argument paths are queued before any callback is wired, so they come first.
    startupPaths.forEach(OpenRequestQueue::openFromArgument)

    coordinator.setOnOpenPath(OpenRequestQueue::openFromArgument)
    startupBuffer.setSink(OpenRequestQueue::openFromArgument)
    val lifecycle = LifecycleController()
    // Filled in later by the window content; showPrimary treats null as no window yet.
    val windowRef = AtomicReference<Window?>()
    // Starts as a no-op and is read at call time, so the quit handler and controller pick up
    // whatever the window content stores later.
    val restoreAction = AtomicReference<() -> Unit>({})
    // SupervisorJob keeps one failed child coroutine from cancelling the others.
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val koin: Koin =
        try {
            // If Koin cannot start, the coordinator is closed before the error propagates.
            startKoin { configureKoin(this) }.koin
        } catch (error: Throwable) {
            coordinator.close()
            throw error
        }

    val analyticsTracker = koin.get<AnalyticsTracker>()
    AnalyticsSetup.install(analyticsTracker)
    AnalyticsHolder.setTracker(analyticsTracker)

    // Wall-clock time in milliseconds, passed on to the window content.
    val appStartUptimeMs = System.currentTimeMillis()
    analyticsTracker.track(AnalyticsEvent.APP_STARTED)

    // Nullable locals record how far creation got, so the catch block closes only what exists.
    var createdService: AutomationService? = null
    var createdQueue: AutomationQueue? = null
    var createdRuntime: AutomationRuntime? = null
    var createdMcpController: IpekMcpController? = null
    try {
        createdService = koin.get<AutomationService>()
        // Resolved only to create it now; the instance is not kept.
        koin.get<ProjectDatabaseManager>()
        createdQueue = koin.get<AutomationQueue>()
        // Blocks the main thread until plugin initialization finishes.
        runBlocking { koin.get<WorkerPluginManager>().initialize() }
        createdMcpController = koin.get<IpekMcpController>().also { it.startIfEnabled() }
        createdRuntime = koin.get<AutomationRuntime>()
    } catch (error: Throwable) {
        // Release whatever was already created, then fail the startup.
        runCatching { createdMcpController?.stop() }
        // Each release is wrapped in runCatching so one failing close does not skip the rest.
        runCatching { createdQueue?.close() }
        // Resolved again here because the earlier instance was not kept; a failure to resolve it
        // is swallowed too.
        runCatching { koin.get<ProjectDatabaseManager>().closeAll() }
        runCatching { createdService?.close() }
        runCatching { analyticsTracker.close() }
        ioScope.cancel()
        coordinator.close()
        throw error
    }
    // Reached only when the whole try block ran, so all four values are set.
    val automationService = requireNotNull(createdService)
    val automationQueue = requireNotNull(createdQueue)
    val automationRuntime = requireNotNull(createdRuntime)
    val mcpController = requireNotNull(createdMcpController)

    val activeRunStore = koin.get<ActiveRunStore>()
    val preferenceStore = koin.get<PreferenceStore>()
    var automationController: AutomationController? = null
    var automationReady = false
    // One show action is shared by instance activation, open-queue changes, app reopen and the
    // controller.
    val showWindow = { showPrimary(lifecycle, windowRef) }
    coordinator.setOnActivate(showWindow)
    OpenRequestQueue.setOnChanged(showWindow)
    // A system quit is routed to the current restore action.
    registerAppEventHandlers(onReopen = showWindow, onQuit = { restoreAction.get().invoke() })
    // Decoded with ImageIO for the controller's AWT use; the Compose painter decodes the same
    // bytes separately.
    val icon = ImageIO.read(ByteArrayInputStream(loadIconBytes()))

    val controller =
        AutomationController(
            activeRunStore = activeRunStore,
            automationQueue = automationQueue,
            icon = icon,
            onShow = showWindow,
            onQuit = { invokeThenShutdown({ showWindow() }, koin) },
            onRestore = { restoreAction.get().invoke() },
            onRunStatusChanged = automationRuntime::wake,
        )
    // While the controller is still null, the request handler below answers false.
    automationReady = controller.start()
    automationController = controller
    koin.get<AutomationHost>().setRequestHandler { request ->
        automationController?.dispatch(request.action, request.payload) ?: false
    }
    // Started after the controller is wired, since status changes from the controller wake this
    // runtime.
    automationRuntime.start()
    lifecycle.markVisible()

    setTaskbarIcon()

    val appIcon = loadAppIconPainter()

    val windowFactory = MainWindowFactory(preferenceStore)

    // Runs the Compose application loop on the main thread until the application exits.
    application {
        MainWindowContent(
            lifecycle = lifecycle,
            restoreAction = restoreAction,
            analyticsTracker = analyticsTracker,
            windowFactory = windowFactory,
            windowRef = windowRef,
            automationQueue = automationQueue,
            automationRuntime = automationRuntime,
            ioScope = ioScope,
            koin = koin,
            activeRunStore = activeRunStore,
            appStartUptimeMs = appStartUptimeMs,
            coordinator = coordinator,
            mcpController = mcpController,
            automationController = automationController,
            automationService = automationService,
            appIcon = appIcon,
            automationReady = automationReady,
            preferenceStore = preferenceStore
        ).composeContent(this)
    }
}

private fun registerAppEventHandlers(onReopen: () -> Unit, onQuit: () -> Unit) {
    if (!Desktop.isDesktopSupported()) {
        return
    }
    // Any failure while registering is dropped silently.
    runCatching {
        val desktop = Desktop.getDesktop()
        // Sleep events are queried but not handled.
        if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
        }
        desktop.addAppEventListener(AppReopenedListener { onReopen() })
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // The system quit is cancelled and routed to the app's own handling.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                // The OS quit is cancelled first, so exiting is left to onQuit.
                onQuit()
            }
        }
    }
}

/**
 * Returns true if the open-file or open-URI handler was installed, and false when Desktop is
 * unsupported or registration throws, which is logged.
 */
private fun registerFileHandlers(onPaths: (List<String>) -> Unit): Boolean {
    if (!Desktop.isDesktopSupported()) {
        return false
    }
    return runCatching {
        val desktop = Desktop.getDesktop()
        var registered = false
        if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            // File events become absolute paths and pass the same filter as command-line
            // arguments.
            desktop.setOpenFileHandler { event ->
                onPaths(OpenRequestQueue.filterOpenable(event.files.map { it.absolutePath }.toTypedArray()))
            }
            registered = true
        }
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            // A URI is passed on as its string form, with the same filter.
            desktop.setOpenURIHandler { event ->
                onPaths(OpenRequestQueue.filterOpenable(arrayOf(event.uri.toString())))
            }
            registered = true
        }
        registered
    }.getOrElse { error ->
        logger.warn(error) { "Could not register desktop file-open handlers" }
        false
    }
}

/**
 * Decoded with Skia for Compose, unlike the ImageIO copies used for AWT.
 */
private fun loadAppIconPainter(): BitmapPainter =
    BitmapPainter(SkiaImage.makeFromEncoded(loadIconBytes()).toComposeImageBitmap())

private fun setTaskbarIcon() {
    try {
        if (!Taskbar.isTaskbarSupported()) {
            return
        }
        val source = ImageIO.read(ByteArrayInputStream(loadIconBytes()))
        // Each of the four sizes, 128 to 1024 pixels, is a bicubic, antialiased rescale of the one
        // source image, so the multi-resolution image lets the taskbar choose a variant.
        val images =
            listOf(128, 256, 512, 1024).map { size ->
                BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).also { image ->
                    val graphics = image.createGraphics()
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    graphics.drawImage(source, 0, 0, size, size, null)
                    graphics.dispose()
                }
            }
        Taskbar.getTaskbar().setIconImage(BaseMultiResolutionImage(*images.toTypedArray()))
    } catch (ignored: Exception) {
        // The taskbar icon is optional; failures are ignored.
    }
}

/**
 * Picks icon-mac.png on macOS and icon.png elsewhere, and a missing resource throws
 * IllegalStateException through error.
 */
private fun loadIconBytes(): ByteArray {
    val resourceName = if (OsSupport.isMac()) "icon-mac.png" else "icon.png"
    val stream =
        Thread.currentThread().contextClassLoader.getResourceAsStream(resourceName)
            ?: error("Missing $resourceName from JVM resources")
    // use closes the stream after reading.
    return stream.use { it.readBytes() }
}

private fun forwardProject(appDataDir: File, path: String) {
    // When forwarding returns false, the user is told to import the project by hand in the open
    // window.
    if (!ProjectForwarder.forward(appDataDir, path)) {
        JOptionPane.showMessageDialog(
            null,
            "The project file could not be forwarded. Use Projects \u2192 Import project\u2026 in the open Ipek window.",
            "Ipek could not open project",
            JOptionPane.ERROR_MESSAGE,
        )
    }
}

private fun configureKoin(application: KoinApplication) {
    application.modules(
        automationModule,
        networkModule,
        controllerModule,
        serviceModule,
        dataModule,
        coreModule,
        repositoryModule,
    )
}

/**
 * Records the show request first, then does the window work on the Swing event thread.
 */
private fun showPrimary(lifecycle: LifecycleController, windowRef: AtomicReference<Window?>) {
    lifecycle.requestShow()
    SwingUtilities.invokeLater {
        // A failed foreground request is ignored, and the window steps still run.
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                Desktop.getDesktop().requestForeground(true)
            }
        }
        // If the window does not exist yet, only the lifecycle request remains.
        windowRef.get()?.let { window ->
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        }
    }
}

private fun invokeThenShutdown(action: () -> Unit, koin: Koin) {
    // The action runs before AutomationShutdown is resolved and asked to shut down.
    action()
    koin.get<AutomationShutdown>().shutdown()
}
