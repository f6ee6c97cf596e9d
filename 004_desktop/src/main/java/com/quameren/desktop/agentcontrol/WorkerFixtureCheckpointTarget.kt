package com.quameren.desktop.agentcontrol

/** Checkpoint target identified by a source id and a fixture case name. */
internal data class WorkerFixtureCheckpointTarget(
    val sourceId: String,
    val caseName: String,
)
