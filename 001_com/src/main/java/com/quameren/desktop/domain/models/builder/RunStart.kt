/*
 * Serializable sealed type with three cases: the whole workflow, or one worker or control named by
 * its string id.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
sealed class RunStart {
    @Serializable
    data object WorkflowStart : RunStart()

    @Serializable
    data class WorkerStart(val workerId: String) : RunStart()

    @Serializable
    data class ControlStart(val controlId: String) : RunStart()
}
