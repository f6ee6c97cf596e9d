package com.quameren.desktop.di

import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner

/**
 * Asks the [WorkerTestRunner] whether a worker test is running for the given key.
 */
class WorkerTestSelector(
    private val runner: WorkerTestRunner,
) : (String) -> Boolean {
    /**
     * Asks the runner on every call; nothing is cached here.
     */
    override fun invoke(selectionKey: String): Boolean {
        return runner.isRunning(selectionKey)
    }
}
