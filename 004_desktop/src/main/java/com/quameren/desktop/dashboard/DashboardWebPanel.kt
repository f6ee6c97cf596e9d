/*
 * Hosts an embedded JavaFX WebView inside a Swing panel for a dashboard served under a base URL,
 * and reports its navigation state back to Swing callbacks. Construction shows a placeholder
 * label, arms a 15-second startup timeout and queues bootstrapJavaFx on the event-dispatch thread.
 * That step creates the JFXPanel and then asks FxToolkitReadiness to run createWebView, which
 * builds the engine, installs listeners and loads the view page. The listeners keep navigation
 * under the base path and turn location, load-state and history changes into
 * DashboardWebViewSnapshot values. Bootstrap steps and queued Swing callbacks check the disposed
 * flag, so work scheduled before dispose is skipped.
 */
package com.quameren.desktop.dashboard

import java.awt.BorderLayout
import java.awt.Component
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.collections.ListChangeListener
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.web.WebEngine
import javafx.scene.web.WebHistory
import javafx.scene.web.WebView
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class DashboardWebPanel(
    private val baseUrl: String,
    private val onStateChanged: (DashboardWebViewSnapshot) -> Unit,
    private val onMessage: (String, Int) -> Unit,
    private val settings: DashboardBridge,
    private val listener: ElapsedTimeGate?,
) : JPanel(BorderLayout()) {
    private val panelId = SequenceCounter.nextValue()
    private val createdNanos = System.nanoTime()
    /**
     * Set once the scene is installed; the startup timeout and showMessage read it to decide
     * whether the browser ever came up.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Written on the event-dispatch thread during bootstrap and read from dispose and
     * createWebView, which can run on other threads.
     */
    @Volatile
    private var jfxPanel: JFXPanel? = null
    private val urlPolicy = BaseUrlMatcher(baseUrl)

    private var engine: WebEngine? = null
    private var webView: WebView? = null
    private var bridge: WebViewLinkController? = null
    /**
     * Last location that passed the base-path check. It is blank until the first allowed
     * navigation and is what a blocked navigation reloads.
     */
    private var currentPage: String = ""
    /**
     * Zero means no navigation has been timed yet, which elapsedSincePageLoad reports as -1.
     */
    private var navStartNanos = 0L
    private var disposed = false

    init {
        add(JLabel("Starting dashboard…", SwingConstants.CENTER), BorderLayout.CENTER)
        logger.info {
            "Dashboard WebView panel initialization started; panelId=$panelId, " +
                "origin=${originOf(baseUrl)}, ${describeCurrentThread()}"
        }
        scheduleStartupTimeout()
        SwingUtilities.invokeLater { bootstrapJavaFx() }
        logger.info { "Dashboard JavaFX initialization queued; panelId=$panelId" }
    }

    /**
     * Does nothing at the first history entry (index 0) or while no engine exists, before creation
     * or after dispose.
     */
    fun goBack() {
        FxToolkitReadiness.runWhenToolkitReady("go-back-$panelId") {
            engine?.history?.takeIf { it.currentIndex > 0 }?.go(-1)
        }
    }

    /**
     * With three entries and index 1, 1 + 1 < 3 allows a forward step; at index 2 the check fails
     * and nothing happens.
     */
    fun goForward() {
        FxToolkitReadiness.runWhenToolkitReady("go-forward-$panelId") {
            engine?.history?.let { nav ->
                if (nav.currentIndex + 1 < nav.entries.size) nav.go(1)
            }
        }
    }

    fun refresh() {
        FxToolkitReadiness.runWhenToolkitReady("refresh-$panelId") {
            navStartNanos = System.nanoTime()
            logger.info { "Refreshing dashboard WebView; panelId=$panelId" }
            engine?.reload()
        }
    }

    fun openSettings() {
        FxToolkitReadiness.runWhenToolkitReady("open-settings-$panelId") {
            navStartNanos = System.nanoTime()
            logger.info { "Requesting dashboard settings page; panelId=$panelId" }
            // JavaScript is switched off before loading; the location listener then sets it per
            // page through isInteractiveRoute once the location changes.
            engine?.isJavaScriptEnabled = false
            engine?.load("${baseUrl}settings")
        }
    }

    fun dispose() {
        // Set first so queued bootstrap, creation and Swing callbacks see it and skip their work.
        disposed = true
        logger.info {
            "Disposing dashboard WebView panel; panelId=$panelId, lifetimeMs=${elapsedMillisSince(createdNanos)}"
        }
        // If bootstrap never produced a JFXPanel there is no engine or scene to tear down.
        if (jfxPanel != null) {
            FxToolkitReadiness.runWhenToolkitReady("dispose-$panelId") {
                engine?.loadWorker?.cancel()
                // The load is cancelled first so its state listeners fire while the engine still
                // exists; the references are then cleared on the JavaFX application thread.
                Platform.runLater {
                    bridge?.clearPending()
                    bridge = null
                    jfxPanel?.scene = null
                    webView = null
                    engine = null
                }
            }
        }
    }

    private fun bootstrapJavaFx() {
        if (disposed) {
            logger.debug { "Skipped JFXPanel initialization for disposed panel; panelId=$panelId" }
            return
        }
        // JFXPanel construction is required to happen on the AWT event-dispatch thread, and
        // constructor queues this method there.
        check(SwingUtilities.isEventDispatchThread()) {
            "JFXPanel must be created on the AWT event-dispatch thread"
        }
        val finished = AtomicBoolean(false)
        val caller = Thread.currentThread()
        val bootstrapStart = System.nanoTime()
        // Watchdog: reports where the caller is stuck if JFXPanel creation does not return in time.
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute {
            if (!finished.get() && !disposed) {
                val stack = caller.stackTrace.take(20).joinToString(" <- ")
                logger.warn {
                    "JFXPanel bootstrap has not returned; panelId=$panelId, " +
                        "elapsedMs=${elapsedMillisSince(bootstrapStart)}, " +
                        "caller=${describeThread(caller)}, " +
                        "callerAwtEdt=true, " +
                        "callerStack=$stack"
                }
            }
        }

        try {
            logger.info {
                "Creating JFXPanel with Swing-aware JavaFX bootstrap; panelId=$panelId, ${describeCurrentThread()}"
            }
            val panel = JFXPanel()
            // Set directly after the constructor returns, so the watchdog only logs when
            // construction itself is blocked.
            finished.set(true)
            logger.info {
                "JFXPanel created; panelId=$panelId, elapsedMs=${elapsedMillisSince(bootstrapStart)}, " +
                    describeCurrentThread()
            }

            // dispose may have run while the constructor blocked; the new panel is then dropped
            // without being shown.
            if (disposed) return

            jfxPanel = panel
            showComponent(panel)
            FxToolkitReadiness.onPanelInitialized(panelId, createdNanos)
            // The WebView is created only after the toolkit reports ready; the tag names the
            // request per panel.
            FxToolkitReadiness.runWhenToolkitReady("create-web-view-$panelId") { createWebView() }
        } catch (error: Throwable) {
            finished.set(true)
            logger.error(error) {
                "JFXPanel bootstrap failed; panelId=$panelId, elapsedMs=${elapsedMillisSince(bootstrapStart)}, " +
                    describeCurrentThread()
            }
            // The message replaces the placeholder label so the rest of the application stays
            // usable.
            showMessage("Dashboard browser could not start. You can continue using Tessaro.")
        }
    }

    private fun createWebView() {
        if (disposed) {
            logger.debug { "Skipped WebView creation for disposed panel; panelId=$panelId" }
            return
        }
        logger.info {
            "Creating dashboard WebView; panelId=$panelId, elapsedMs=${elapsedMillisSince(createdNanos)}, " +
                describeCurrentThread()
        }
        // showMessage returns Unit, so the elvis both shows the message and leaves the method.
        val panel = jfxPanel ?: return showMessage(
            "Dashboard browser host was unavailable. You can continue using Tessaro."
        )
        val view = WebView().apply {
            // JavaScript starts disabled; the location listener enables it per route once
            // navigation begins.
            engine.isJavaScriptEnabled = false
            // Returning null from the popup handler means no new window is opened for popup
            // requests.
            engine.setCreatePopupHandler {
                null
            }
            isContextMenuEnabled = false
        }
        webView = view
        engine = view.engine
        bridge = WebViewLinkController(view, panelId, settings)
        // Press events on the view call start on the optional gate, and each load that begins
        // calls reset.
        view.addEventFilter(MouseEvent.MOUSE_PRESSED) { listener?.start() }
        view.addEventFilter(KeyEvent.KEY_PRESSED) { listener?.start() }
        panel.scene = WebViewStyler.install(Scene(view))
        // From here on the startup timeout and showMessage no longer replace the component.
        initialized.set(true)

        // Shown again on the event-dispatch thread now that its scene holds the WebView.
        SwingUtilities.invokeLater { if (!disposed) showComponent(panel) }
        logger.info {
            "Dashboard WebView scene and stylesheet installed; panelId=$panelId, " +
                "elapsedMs=${elapsedMillisSince(createdNanos)}, ${describeCurrentThread()}"
        }

        // Navigations outside the base path are cancelled and the last allowed page is reloaded.
        view.engine.locationProperty().addListener(ChangeListener<String> { _, _, newLoc ->
            view.engine.isJavaScriptEnabled = urlPolicy.isInteractiveRoute(newLoc)
            // When the very first navigation is blocked, currentPage is still blank and nothing is
            // reloaded.
            if (!urlPolicy.isUnderBasePath(newLoc)) {
                logger.warn {
                    "Blocked dashboard WebView navigation; panelId=$panelId, " +
                        "destinationOrigin=${navigationOf(newLoc)}"
                }
                view.engine.loadWorker.cancel()
                if (currentPage.isNotBlank()) view.engine.load(currentPage)
                return@ChangeListener
            }
            // Both values are taken before currentPage is overwritten, since they describe the
            // state before this change.
            val previousPage = if (currentPage.isNotBlank()) pageNameFromUrl(currentPage) else null
            // A location change while no load is running is a change within the already loaded
            // document.
            val loadCompleted = !view.engine.loadWorker.isRunning && currentPage.isNotBlank()
            currentPage = newLoc
            publishState()
            // Moving from .../app/reports to .../app/users with no load running notifies the host
            // with "users"; a repeat of "reports" does not.
            if (loadCompleted && newLoc.contains("/app/") && pageNameFromUrl(newLoc) != previousPage) {
                notifyHost(pageNameFromUrl(newLoc), view.engine.history.currentIndex.coerceAtLeast(0))
            }
        })

        view.engine.loadWorker.stateProperty().addListener(ChangeListener<Worker.State> { _, _, state ->
            when (state) {
                // A new load makes bindings from the previous document stale, so pending bridge
                // work is dropped.
                Worker.State.RUNNING, Worker.State.SCHEDULED -> {
                    listener?.reset()
                    logger.debug {
                        "Dashboard WebView load state changed; panelId=$panelId, state=$state, " +
                            "page=${pageNameFromUrl(view.engine.location)}"
                    }
                    bridge?.clearPending()
                    publishState(isRunning = true)
                }

                Worker.State.SUCCEEDED -> {
                    logger.info {
                        "Dashboard WebView page loaded; panelId=$panelId, " +
                            "page=${pageNameFromUrl(view.engine.location)}, elapsedMs=${elapsedSincePageLoad()}"
                    }
                    publishState(isRunning = false)
                    // Only a document under the base path is handed to the bridge and reported to
                    // the host.
                    if (urlPolicy.isUnderBasePath(view.engine.location)) {
                        bridge?.bindDocument(view.engine.document)
                        notifyHost(
                            pageNameFromUrl(view.engine.location),
                            view.engine.history.currentIndex.coerceAtLeast(0),
                        )
                    }
                }

                Worker.State.FAILED -> {
                    val error = view.engine.loadWorker.exception
                    logger.error(error) {
                        "Dashboard WebView page load failed; panelId=$panelId, " +
                            "page=${pageNameFromUrl(view.engine.location)}, " +
                            "elapsedMs=${elapsedSincePageLoad()}, " +
                            "reason=${error?.let { describeThrowable(it) } ?: "unknown"}"
                    }
                    publishState(
                        isRunning = false,
                        errorMessage = error?.message ?: "Dashboard navigation failed",
                    )
                }

                // Cancellation also covers the cancel issued for blocked navigations and dispose,
                // so the snapshot carries an error message in those cases.
                Worker.State.CANCELLED -> {
                    logger.debug {
                        "Dashboard WebView page load cancelled; panelId=$panelId, " +
                            "page=${pageNameFromUrl(view.engine.location)}, elapsedMs=${elapsedSincePageLoad()}"
                    }
                    publishState(
                        isRunning = false,
                        errorMessage = view.engine.loadWorker.exception?.message
                            ?: "Dashboard navigation failed",
                    )
                }

                else -> Unit
            }
        })

        // Index and entry changes can arrive without a load-state change, so both refresh the back
        // and forward flags.
        view.engine.history.currentIndexProperty().addListener { _, _, _ ->
            publishState()
        }

        view.engine.history.entries.addListener(ListChangeListener<WebHistory.Entry> {
            publishState()
        })

        // Starts the timer that the SUCCEEDED, FAILED and CANCELLED logs measure against.
        navStartNanos = System.nanoTime()
        logger.info { "Requesting initial dashboard page; panelId=$panelId, page=view" }
        view.engine.load("${baseUrl}view")
    }

    private fun scheduleStartupTimeout() {
        // Runs once on a timer thread 15 seconds after construction; a later successful start does
        // nothing here.
        CompletableFuture.delayedExecutor(15, TimeUnit.SECONDS).execute {
            if (!initialized.get() && !disposed) {
                // Finds the JavaFX thread by its name to log its stack; if no thread carries that
                // name, "unavailable" is logged.
                val fxThread = Thread.getAllStackTraces().keys.firstOrNull { it.name == "JavaFX Application Thread" }
                val fxStack = fxThread?.stackTrace?.take(20)?.joinToString(" <- ") ?: "unavailable"
                logger.error {
                    "Dashboard WebView initialization timed out; panelId=$panelId, " +
                        "elapsedMs=${elapsedMillisSince(createdNanos)}, fxStack=$fxStack"
                }
                showMessage(
                    "Dashboard browser took too long to start. Tessaro is still responsive; reopen it to retry."
                )
            }
        }
    }

    private fun showMessage(message: String) {
        // The error snapshot goes out even if the label is never shown.
        emitState(DashboardWebViewSnapshot(loading = false, error = message))
        SwingUtilities.invokeLater {
            // A browser that finished starting, or a disposed panel, keeps its current component.
            if (disposed || initialized.get()) return@invokeLater
            showComponent(JLabel(message, SwingConstants.CENTER))
        }
    }

    private fun showComponent(component: Component) {
        // Swing components are only changed on the event-dispatch thread, so callers off that
        // thread must queue this call.
        check(SwingUtilities.isEventDispatchThread()) {
            "Dashboard Swing host updates must run on the AWT thread"
        }
        removeAll()
        add(component, BorderLayout.CENTER)
        revalidate()
        repaint()
    }

    /**
     * Returns -1 when no navigation start has been recorded.
     */
    private fun elapsedSincePageLoad(): Long =
        if (navStartNanos != 0L) elapsedMillisSince(navStartNanos) else -1L

    /**
     * With three entries and index 2, canGoBack is true and canGoForward false; an empty history
     * has index -1, giving depth 0 and both flags false.
     */
    private fun publishState(isRunning: Boolean? = null, errorMessage: String? = null) {
        val view = engine ?: return
        val history = view.history
        val index = history.currentIndex
        emitState(
            DashboardWebViewSnapshot(
                loading = isRunning ?: view.loadWorker.isRunning,
                page = pageNameFromUrl(view.location),
                historyDepth = index.coerceAtLeast(0),
                canGoBack = index > 0,
                canGoForward = index >= 0 && index + 1 < history.entries.size,
                error = errorMessage,
            ),
        )
    }

    private fun emitState(state: DashboardWebViewSnapshot) {
        // On the event-dispatch thread the callback runs right away with no disposed check; from
        // other threads it is queued and skipped once disposed.
        if (SwingUtilities.isEventDispatchThread()) {
            onStateChanged(state)
        } else {
            SwingUtilities.invokeLater { if (!disposed) onStateChanged(state) }
        }
    }

    private fun notifyHost(page: String, index: Int) {
        // Same thread handling as emitState, applied to page-change notifications.
        if (SwingUtilities.isEventDispatchThread()) {
            onMessage(page, index)
        } else {
            SwingUtilities.invokeLater { if (!disposed) onMessage(page, index) }
        }
    }

    private fun pageNameFromUrl(url: String): String {
        // A malformed URL yields an empty path, which resolves to "overview".
        val path = runCatching { URI(url).path }.getOrNull().orEmpty()
        // "/interactive/" is tested first, so a path with both markers counts as interactive. For
        // "/app/reports/42" the marker is "app" and the result is "reports"; for "/view/" the part
        // after the marker is blank, giving "overview".
        return when {
            "/interactive/" in path -> "interactive"
            "/app/" in path -> "app"
            else -> "view"
        }.let { marker ->
            path.substringAfter("/$marker/", "overview").substringBefore('/').ifBlank { "overview" }
        }
    }

    private companion object
}
