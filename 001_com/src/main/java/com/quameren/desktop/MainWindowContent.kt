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
import com.quameren.desktop.automation.AutomationHost2
import com.quameren.desktop.automation.AutomationService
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

/**
 * Content and shutdown wiring for the single main window.
 */
internal object MainWindowContent {

    @Composable
    fun WindowContent(
        windowRef: java.util.concurrent.atomic.AtomicReference<Window?>,
        state: WindowState,
        factory: MainWindowFactory,
        windowScope: FrameWindowScope,
    ) {
        // Runs on every recomposition, so the shutdown dialogs always find the current window.
        windowRef.set(windowScope.window)
        WindowController.setWindow(windowScope.window)

        // Keyed on the window, so a new window instance closes the old styling handler before
        // styling again.
        DisposableEffect(windowScope.window) {
            val handler = TitleBarStyler.styleRootPane(windowScope.window.rootPane)
            onDispose { handler.close() }
        }

        // Observation restarts if the state or window changes and is cancelled when this content
        // leaves composition.
        LaunchedEffect(state, windowScope.window) {
            factory.observe(state, windowScope.window)
        }

        // These Apple AWT properties make content draw under a transparent title bar with no title
        // text.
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
        mainWindowRefObj: Ref.ObjectRef<AutomationService?>,
        automationHost: AutomationHost2?,
    ) {
        // A false result means the queue never reached idle, and shutdown is abandoned rather than
        // forced.
        val idle = queue.awaitIdle()
        if (idle) {
            performShutdown(
                shutdownPending,
                lifecycle,
                windowRef,
                windowScope,
                runtime,
                queue,
                analytics,
                sessionStartMs,
                koin,
                scope,
                forwarder,
                mcpController,
                mainWindowRefObj,
                automationHost,
            )
        } else {
            // Clear the queue, reset the held runtime, resume automation, and explain
            // Ipek remains open.
            queue.cancelPending()
            runtime.stop()
            lifecycle.resume()
            // This suspend function may not run on the Swing event thread, so the dialog is posted
            // there. windowRef is read when the dialog runs; a null parent still shows the dialog,
            // just without an owner window.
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
        mainWindowRefObj: Ref.ObjectRef<AutomationService?>,
        automationHost: AutomationHost2?,
    ) {
        // Yields true only if awaitWorkersStopped returns within 31 000 ms. On timeout
        // withTimeoutOrNull cancels the wait and returns null, which the elvis turns into false,
        // so a hung worker never blocks past the ceiling.
        val stopped = withTimeoutOrNull(31_000L) {
            queue.awaitWorkersStopped()
            true
        } ?: false
        if (stopped == true) {
            performShutdown(
                shutdownPending,
                lifecycle,
                windowRef,
                windowScope,
                runtime,
                queue,
                analytics,
                sessionStartMs,
                koin,
                scope,
                forwarder,
                mcpController,
                mainWindowRefObj,
                automationHost,
            )
        } else {
            // Same recovery as the not-idle branch of shutdownWhenIdle: drop queued work, stop the
            // runtime and resume the lifecycle so Ipek keeps working instead of sitting half shut
            // down.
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
