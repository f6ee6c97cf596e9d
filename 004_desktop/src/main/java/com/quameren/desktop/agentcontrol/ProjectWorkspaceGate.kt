package com.quameren.desktop.agentcontrol

import com.quameren.desktop.domain.models.Project
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes project workspace requests and forwards them to the registered [Handler].
 *
 * Requests are run one at a time under a [Mutex]. While no handler is registered, every request
 * fails with [WorkspaceNotReadyException]. Handler results are returned to the caller unchanged.
 */
public class ProjectWorkspaceGate {
    private val handler = AtomicReference<Handler?>(null)
    private val mutex = Mutex()

    /**
     * Installs the project workspace handler.
     *
     * Closing the returned [AutoCloseable] clears the handler only if it is still the installed one.
     */
    public fun register(h: Handler): AutoCloseable {
        // Replaces any installed handler without notice, and the earlier registration's close then
        // has no effect.
        handler.set(h)
        return AutoCloseable { releaseHandler(h) }
    }

    /** Requests the workspace handler to open the given project. */
    public suspend fun openProject(project: Project): Result<Unit> = mutex.withLock {
        // The handler runs while the mutex is held, and the mutex is not reentrant, so a handler
        // that calls back into this gate suspends forever.
        handler.get()?.openProject(project) ?: notReadyFailure()
    }

    /** Requests the workspace handler to open the project with the given name. */
    public suspend fun openProjectByName(name: String): Result<Unit> = mutex.withLock {
        handler.get()?.openProjectByName(name) ?: notReadyFailure()
    }

    private fun notReadyFailure(): Result<Unit> = Result.failure(
        WorkspaceNotReadyException("The Ipek project workspace is not ready to open or close projects."),
    )

    /** Restores the empty state only when this [h] remains installed. */
    private fun releaseHandler(h: Handler) {
        // Compare-and-set keeps a stale registration from clearing a newer handler: closing the
        // first registration after a second register call leaves the second handler installed.
        handler.compareAndSet(h, null)
    }

    /** Workspace owner for concrete project side effects. */
    public interface Handler {
        public suspend fun openProject(project: Project): Result<Unit>
        public suspend fun openProjectByName(name: String): Result<Unit>
    }
}
