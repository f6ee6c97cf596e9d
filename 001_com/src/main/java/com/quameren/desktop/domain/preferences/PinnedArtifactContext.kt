package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Coroutine context element that carries PinnedArtifact data through coroutine scope.
 * While the coroutine runs, the artifacts are installed on the current thread so
 * PinnedArtifactRef objects can be resolved from them directly.
 */
class PinnedArtifactContext(private val artifacts: List<PinnedArtifact>) :
    AbstractCoroutineContextElement(Key),
    ThreadContextElement<List<PinnedArtifact>?> {

    companion object Key : CoroutineContext.Key<PinnedArtifactContext>

    /**
     * The previous thread value is returned so restoreThreadContext can put it back. Nested
     * contexts and other coroutines on this thread keep their own artifacts.
     */
    override fun updateThreadContext(context: CoroutineContext): List<PinnedArtifact>? {
        val oldState = PinnedArtifactHolder.getPinnedArtifacts().get()
        PinnedArtifactHolder.getPinnedArtifacts().set(artifacts)
        return oldState
    }

    /**
     * A null oldState clears the thread, so later resolution falls back to the workflow
     * repository.
     */
    override fun restoreThreadContext(context: CoroutineContext, oldState: List<PinnedArtifact>?) {
        PinnedArtifactHolder.getPinnedArtifacts().set(oldState)
    }
}
