package com.quameren.desktop.dashboard

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform

/**
 * Tracks when the JavaFX toolkit has been implicitly created by `JFXPanel`.
 *
 * Provides a way to defer JavaFX operations until the toolkit is ready and
 * safely dispatch them onto the JavaFX application thread.
 */
internal object FxToolkitReadiness {
    private val logger = DashboardFxLog.getLogger()

    private val startRequested = AtomicBoolean(false)
    /**
     * Completed at most once, by markReady; operations registered earlier wait for it, and later
     * ones run at once.
     */
    private val readyFuture = CompletableFuture<Unit>()
    private val handlerInstalled = AtomicBoolean(false)

    /**
     * Marks the JavaFX toolkit as ready after `JFXPanel` initialization completes.
     *
     * @param panelId Stable identifier assigned to the dashboard panel.
     * @param startedAtNanos Start timestamp that the reported elapsed times are measured from.
     */
    fun onPanelInitialized(panelId: Int, startedAtNanos: Long) {
        // Only ever moves from false to true, so repeated panel initialisations leave it set.
        startRequested.compareAndSet(false, true)

        logger.info {
            "JFXPanel initialized the JavaFX toolkit; panelId=$panelId, elapsedMs=" +
                "${elapsedMillisSince(startedAtNanos)}, ${describeCurrentThread()}"
        }

        // The readiness bookkeeping runs on the JavaFX application thread.
        val markReady = {
            Platform.setImplicitExit(false)
            installUncaughtExceptionHandlerOnce()
            if (!readyFuture.isDone) {
                logger.info {
                    "JavaFX toolkit is ready for dashboard operations; panelId=$panelId, elapsedMs=" +
                        "${elapsedMillisSince(startedAtNanos)}, ${describeCurrentThread()}"
                }
                readyFuture.complete(Unit)
            }
            Unit
        }

        // Already on the FX thread, the work runs inline; otherwise it is queued so the handler is
        // installed on the FX thread.
        if (Platform.isFxApplicationThread()) {
            markReady()
        } else {
            Platform.runLater { markReady() }
        }
    }

    /**
     * Installs a handler on the current thread for the disposal-time JavaFX pixel-scale crash.
     *
     * Leaves the rest of the application handlers untouched by delegating unknown exceptions.
     */
    private fun installUncaughtExceptionHandlerOnce() {
        // The first call wins, so the handler captured as previous is never this wrapper itself.
        if (!handlerInstalled.compareAndSet(false, true)) return

        // getUncaughtExceptionHandler falls back to the thread group, so unmatched exceptions keep
        // their default reporting.
        val previousHandler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, exception ->
            if (JavaFxCrashDetector.isJavaFxSceneCrash(exception)) {
                logger.debug(exception) {
                    "Ignored JavaFX pixel-scale update for an already disposed embedded scene; ${describeThread(thread)}"
                }
                return@UncaughtExceptionHandler
            }

            previousHandler?.uncaughtException(thread, exception)
        }
    }

    /**
     * Runs an operation on the JavaFX thread once the toolkit is ready.
     *
     * @param operationName Label used for logging and failure context.
     * @param operation Work to execute after toolkit readiness.
     */
    fun runWhenToolkitReady(operationName: String, operation: () -> Unit) {
        if (!readyFuture.isDone) {
            logger.debug { "Queued JavaFX operation until toolkit readiness; operation=$operationName" }
        }

        // Runs immediately on the caller's thread if the future is already complete, otherwise on
        // the completing thread; hence the thread check below.
        readyFuture.whenComplete { _, startupError ->
            if (startupError != null) {
                logger.error(startupError) {
                    "JavaFX operation abandoned because toolkit startup failed; operation=$operationName"
                }
                return@whenComplete
            }

            val executeOperation = {
                logger.debug { "Starting JavaFX operation; operation=$operationName, ${describeCurrentThread()}" }

                try {
                    operation()
                } catch (exception: Throwable) {
                    logger.error(exception) {
                        "JavaFX operation failed; operation=$operationName, ${describeCurrentThread()}"
                    }
                    // Logged with the operation name, then rethrown so the failure is not
                    // swallowed here.
                    throw exception
                }
            }

            if (Platform.isFxApplicationThread()) {
                executeOperation()
            } else {
                logger.debug { "Scheduling JavaFX operation; operation=$operationName, ${describeCurrentThread()}" }
                Platform.runLater(executeOperation)
            }
        }
    }
}
