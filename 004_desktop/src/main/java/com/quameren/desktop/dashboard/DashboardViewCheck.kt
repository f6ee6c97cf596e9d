package com.quameren.desktop.dashboard

import java.awt.GraphicsEnvironment
import javafx.animation.PauseTransition
import javafx.embed.swing.JFXPanel
import javafx.scene.web.WebEngine
import javafx.util.Duration
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object DashboardViewCheck : SnapshotSource {
    /**
     * Returns a reason the check cannot run when there is no display, otherwise null.
     */
    override fun currentSnapshotId(): String? =
        if (GraphicsEnvironment.isHeadless())
            "This computer runs without a display, so the dashboard's web engine cannot start."
        else
            null

    @Volatile private var initialized = false
    private var panel: JFXPanel? = null

    /**
     * Double-checked so concurrent callers create only one panel; the flag is set last.
     */
    private fun ensureToolkit() {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val startedAtNanos = System.nanoTime()
            // Blocks until Swing has built the panel, which is why the caller runs this on
            // Dispatchers.IO.
            SwingUtilities.invokeAndWait { createPanel() }
            FxToolkitReadiness.onPanelInitialized(0, startedAtNanos)
            initialized = true
        }
    }

    private fun createPanel() {
        panel = JFXPanel()
    }

    override suspend fun fetchContent(url: String, timeoutMs: Long): String? {
        withContext(Dispatchers.IO) { ensureToolkit() }

        // Prove the JavaFX toolkit is running queued work before committing to
        // a real load: if an earlier script has hung, the ping times out instead
        // of another event being queued behind it.
        val ping = CompletableDeferred<Unit>()
        FxToolkitReadiness.runWhenToolkitReady("dashboard-view-check-ping") {
            ping.complete(Unit)
        }
        withTimeoutOrNull(5_000) { ping.await() }
            ?: throw IllegalStateException(
                "Ipek's web engine is not responding, probably because an earlier " +
                    "dashboard script never returned. Restart Ipek, then check the dashboard again.",
            )

        var engine: WebEngine? = null
        val result = CompletableDeferred<String?>()
        // The engine is only touched on the JavaFX thread.
        FxToolkitReadiness.runWhenToolkitReady("dashboard-view-check") {
            // A fresh engine per load.
            val freshEngine = WebEngine()
            engine = freshEngine
            freshEngine.isJavaScriptEnabled = true
            // Popups are refused: window.open() returns null.
            freshEngine.setCreatePopupHandler { null }
            // Measured from when this task runs, not when it was queued; 3_000 ms gives
            // 3_000_000_000 ns.
            val deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000
            freshEngine.load(url)
            pollResult(result, deadlineNanos, freshEngine)
        }
        // If JavaFX never schedules our work, this still returns instead of
        // parking forever.
        return try {
            // The extra 2 s allows for scheduling delay on the JavaFX thread; a timeout yields
            // null.
            withTimeoutOrNull(timeoutMs + 2_000) { result.await() }
        } finally {
            // Does nothing if a result already arrived; otherwise pending polls stop at the
            // isCompleted check.
            result.complete(null)
            // Best-effort teardown; it is not awaited.
            FxToolkitReadiness.runWhenToolkitReady("dashboard-view-check-dispose") {
                engine?.load("about:blank")
                engine = null
            }
        }
    }

    private fun pollResult(
        deferred: CompletableDeferred<String?>,
        deadlineNanos: Long,
        engine: WebEngine,
    ) {
        if (deferred.isCompleted) return
        val value = try {
            // Script errors count as no result yet; only a String value ends polling before the
            // deadline.
            engine.executeScript("window.ipekPreviewResult || null")
        } catch (_: Throwable) {
            null
        }
        when {
            value is String -> deferred.complete(value)
            System.nanoTime() > deadlineNanos -> deferred.complete(null)
            else -> PauseTransition(Duration.millis(50.0)).apply {
                setOnFinished { pollResult(deferred, deadlineNanos, engine) }
            }.play()
        }
    }
}
