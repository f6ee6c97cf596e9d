package com.quameren.desktop.domain.usecases.builder.itemization

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Consumes items from the channel, running each one while holding a permit
 * acquired from the throttle. Stops with an abort signal once [run] is set.
 */
internal class ChannelItemConsumer(
    private val channel: Channel<ArtifactRef>,
    private val run: AtomicBoolean,
    private val throttle: ConcurrencyLimiter,
    private val action: suspend (ArtifactRef) -> Unit,
    private val executor: RunPerItemExecutor,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        for (item in channel) {
            // run is checked before waiting for a permit, after getting one, and after the item,
            // so a stop set elsewhere ends this consumer quickly.
            if (run.get()) throw ItemizationAbortSignal()
            val permit = throttle.acquire()
            try {
                if (run.get()) throw ItemizationAbortSignal()
                action(item)
                if (run.get()) throw ItemizationAbortSignal()
            } finally {
                // Released on abort or failure too, so other consumers can still get slots.
                permit.close()
            }
        }
    }
}
