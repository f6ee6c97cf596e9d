package com.quameren.desktop.agentcontrol

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Coroutine context element carrying a [ProjectSessionHandle]. Installs it in the
 * thread-local slot whenever the coroutine resumes on a thread and restores the
 * previous value afterwards.
 */
class ProjectSessionContext(
    @JvmField val session: ProjectSessionHandle
) : AbstractCoroutineContextElement(Key), ThreadContextElement<ProjectSessionHandle?> {

    companion object Key : CoroutineContext.Key<ProjectSessionContext>

    /**
     * Returning the previous handle lets restoreThreadContext reinstate it, so nested contexts on
     * one thread unwind correctly.
     */
    override fun updateThreadContext(context: CoroutineContext): ProjectSessionHandle? {
        val previous = SessionHolder.threadLocal.get()
        SessionHolder.threadLocal.set(session)
        return previous
    }

    /**
     * oldState may be null, which clears the slot so this session does not linger on a reused
     * thread.
     */
    override fun restoreThreadContext(context: CoroutineContext, oldState: ProjectSessionHandle?) {
        SessionHolder.threadLocal.set(oldState)
    }
}
