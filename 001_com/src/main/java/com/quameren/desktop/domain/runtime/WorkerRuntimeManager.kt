/*
 * Counts how many open leases use each canonical worker runtime id, and reserves ids for
 * replacement or unloading. acquire and beginMutation read and update the shared count map and
 * pending set under one lock, so they refuse each other's ids. Closing the returned lease or
 * mutation lock runs release or endMutation, so every acquire or beginMutation must be closed or
 * the ids stay blocked.
 */
package com.quameren.desktop.domain.runtime

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver

/**
 * Tracks active runtime usage and leases immutable executor snapshots. Acquisition and mutation
 * are mutually exclusive, preventing a replacement from removing an executor while a run has just
 * started.
 */
class WorkerRuntimeManager(private val executors: ExecutorRegistry) {
    private val lock = Any()
    private val activeCounts = linkedMapOf<String, Int>()
    private val pendingMutations = linkedSetOf<String>()

    fun acquire(workerTypes: Collection<String>): ExecutorLease {
        // distinct keeps the increment here and the decrement in release matched when one run
        // lists the same type twice.
        val keys = workerTypes.map(WorkerIdResolver::canonicalRuntimeId).distinct()
        return synchronized(lock) {
            if (keys.any(pendingMutations::contains)) {
                throw IllegalStateException(
                    "A requested worker runtime is currently being replaced or unloaded. Retry the run after the update finishes."
                )
            }
            // Every executor is looked up before any count changes, so a missing one throws with
            // no counts raised.
            val selected = keys.associateWith { key ->
                executors.find(key) ?: throw IllegalStateException("No executor registered for worker type: $key")
            }
            // Two open leases on "x" give a count of 2; closing one leaves 1, so isInUse still
            // reports true.
            for (key in keys) activeCounts[key] = (activeCounts[key] ?: 0) + 1
            ExecutorLease(selected) { release(keys) }
        }
    }

    fun isInUse(workerType: String): Boolean = synchronized(lock) {
        (activeCounts[WorkerIdResolver.canonicalRuntimeId(workerType)] ?: 0) > 0
    }

    /**
     * Checks a single moment only; beginMutation is what also blocks later acquires.
     */
    fun assertNotInUse(workerType: String) {
        if (isInUse(workerType)) {
            throw IllegalArgumentException(
                "Worker runtime '$workerType' is in use by an active workflow or worker test. Stop it before replacing or unloading this version."
            )
        }
    }

    /** Reserves workers after verifying none is currently active; callers must close the lock. */
    fun beginMutation(workerTypes: Collection<String>): MutationLock {
        val keys = workerTypes.map(WorkerIdResolver::canonicalRuntimeId).distinct()
        return synchronized(lock) {
            // In-use ids are checked before pending ones, so a busy id fails with
            // IllegalArgumentException.
            keys.firstOrNull { (activeCounts[it] ?: 0) > 0 }?.let { busy ->
                throw IllegalArgumentException(
                    "Worker runtime '$busy' is in use by an active workflow or worker test. Stop it before replacing or unloading this version."
                )
            }
            if (keys.any(pendingMutations::contains)) {
                throw IllegalStateException("A worker runtime mutation is already in progress.")
            }
            pendingMutations.addAll(keys)
            MutationLock { endMutation(keys) }
        }
    }

    private fun release(keys: Collection<String>) {
        synchronized(lock) {
            for (key in keys) {
                val remaining = (activeCounts[key] ?: 0) - 1
                // Removing zero counts keeps the map holding only ids with open leases.
                if (remaining <= 0) activeCounts.remove(key) else activeCounts[key] = remaining
            }
        }
    }

    private fun endMutation(keys: Collection<String>) {
        synchronized(lock) { pendingMutations.removeAll(keys.toSet()) }
    }
}
