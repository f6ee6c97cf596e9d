package com.quameren.desktop.mcp

import kotlinx.coroutines.Job

/** Joins [job] and reports true once it has completed. */
internal class JobJoinWaiter(private val job: Job) {
    suspend operator fun invoke(): Boolean {
        // This returns true even if the job failed or was cancelled, because join does not
        // rethrow.
        job.join()
        return true
    }
}
