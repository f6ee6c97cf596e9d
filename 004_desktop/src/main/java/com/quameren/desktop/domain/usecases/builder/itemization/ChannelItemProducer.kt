package com.quameren.desktop.domain.usecases.builder.itemization

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Producer that pushes items into a channel.
 *
 * Iterates over the materialized list and sends each item into the channel,
 * stopping early once the [cancelled] flag is set.
 *
 * The channel is closed in the `finally` block regardless of success or
 * error so that consumers waiting on `for (item in channel)` terminate.
 */
internal class ChannelItemProducer(
    private val items: List<ArtifactRef>,
    private val cancelled: AtomicBoolean,
    private val channel: Channel<ArtifactRef>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            for (item in items) {
                // A cancel stops further sends, but items already in the channel can still reach
                // consumers.
                if (cancelled.get()) break
                // send may suspend until a consumer takes the item, which paces the producer.
                channel.send(item)
            }
        } finally {
            // Close so consumers iterating `for (item in channel)` terminate.
            channel.close()
        }
    }
}
