/*
 * Holds one WorkerActivitySnapshot per reporter and replaces it through update. update runs each
 * transform under a lock and hands a changed result to onSnapshot outside the lock. Start, status
 * transitions and fail publish every change, while recordActivity publishes at most once per
 * publishIntervalMs unless the status changes. Callers read the latest state with snapshot().
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import com.quameren.workerplugin.sdk.domain.WorkerActivitySource
import com.quameren.workerplugin.sdk.domain.WorkerActivityStatus
import com.quameren.workerplugin.sdk.interfaces.ActivityReporter

/** Throttled, thread-safe reporter backing plugin activity feedback. */
class PluginActivityReporterImpl(
    private val onSnapshot: (WorkerActivitySnapshot) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val publishIntervalMs: Long = 500
) : ActivityReporter {
    private val lock = Any()
    // Read or replaced only inside synchronized(lock); each change installs a copy rather than
    // mutating the old snapshot.
    private var current = WorkerActivitySnapshot()
    // Starts at 0, so with the default wall clock the first throttled update publishes at once.
    private var lastPublishedAt = 0L

    override fun start(message: String?, byteTotal: Long?, eventTotal: Long?, itemTotal: Long?) {
        // Keeps an existing startedAt and lastActivityAt, and sets ACTIVE whatever the prior
        // status was, including a terminal one. Totals and message are overwritten even when null.
        update(force = true) { snapshot, now ->
            snapshot.copy(
                status = WorkerActivityStatus.ACTIVE,
                startedAt = snapshot.startedAt ?: now,
                lastActivityAt = snapshot.lastActivityAt ?: now,
                updatedAt = now,
                message = message,
                byteTotal = byteTotal,
                eventTotal = eventTotal,
                itemTotal = itemTotal
            )
        }
    }

    override fun recordActivity(
        byteDelta: Long,
        eventDelta: Long,
        source: WorkerActivitySource,
        message: String?
    ) {
        require(byteDelta >= 0) { "byteDelta must be non-negative." }
        require(eventDelta >= 0) { "eventDelta must be non-negative." }
        // Terminal snapshots ignore further activity. Counts accumulate and a null message keeps
        // the old one. With the 500 ms default, calls at 1000, 1200 and 1600 publish at 1000 and
        // 1600, and the 1200 call is stored but not published, so its deltas are not lost.
        update(force = false) { snapshot, now ->
            if (snapshot.isTerminal) return@update snapshot
            snapshot.copy(
                status = WorkerActivityStatus.ACTIVE,
                startedAt = snapshot.startedAt ?: now,
                lastActivityAt = now,
                updatedAt = now,
                byteCount = snapshot.byteCount + byteDelta,
                eventCount = snapshot.eventCount + eventDelta,
                lastSource = source,
                message = message ?: snapshot.message
            )
        }
    }

    // Changes only an available, non-terminal snapshot.
    override fun markSilent(message: String?) = update(force = true) { snapshot, now ->
        if (!snapshot.isAvailable || snapshot.isTerminal) snapshot
        else snapshot.copy(status = WorkerActivityStatus.SILENT, updatedAt = now, message = message ?: snapshot.message)
    }

    override fun markStalled(message: String) = transitionTo(WorkerActivityStatus.STALLED, message)

    override fun complete(message: String?) = transitionTo(WorkerActivityStatus.COMPLETED, message)

    override fun fail(message: String) {
        // A STALLED snapshot stays STALLED and only takes the new message and time. An unavailable
        // snapshot is left unchanged.
        update(force = true) { snapshot, now ->
            if (snapshot.status == WorkerActivityStatus.STALLED) snapshot.copy(updatedAt = now, message = message)
            else if (!snapshot.isAvailable) snapshot
            else snapshot.copy(status = WorkerActivityStatus.FAILED, updatedAt = now, message = message)
        }
    }

    override fun cancel(message: String?) = transitionTo(WorkerActivityStatus.CANCELLED, message)

    fun snapshot(): WorkerActivitySnapshot = synchronized(lock) { current }

    // Unlike markSilent, this checks only isAvailable and not isTerminal.
    private fun transitionTo(status: WorkerActivityStatus, message: String?) = update(force = true) { snapshot, now ->
        if (!snapshot.isAvailable) snapshot
        else snapshot.copy(status = status, updatedAt = now, message = message ?: snapshot.message)
    }

    private fun update(
        force: Boolean,
        transform: (WorkerActivitySnapshot, Long) -> WorkerActivitySnapshot
    ) {
        val snapshotToPublish = synchronized(lock) {
            val now = clock()
            val previous = current
            val updated = transform(previous, now)
            current = updated
            // Returning here leaves update entirely, so an unchanged snapshot is never published,
            // even when forced.
            if (updated == previous) return
            val statusChanged = updated.status != previous.status
            // An example of the throttle: non-forced, same status, last publish at 1000 and now at
            // 1300, so 300 < 500 and it returns without publishing.
            if (!force && !statusChanged && now - lastPublishedAt < publishIntervalMs) return
            lastPublishedAt = now
            updated
        }
        // Runs outside the lock, so the callback does not hold it and may call snapshot().
        onSnapshot(snapshotToPublish)
    }
}
