package com.quameren.desktop.agentcontrol

/** Structured details of a checkpoint safety rejection. */
public data class AgentCheckpointSafetyIssue(
    val reason: String,
    val entryKind: String,
    val sourceId: String,
    val path: String? = null,
    val lineNumber: Int? = null,
    val credentialCategory: String? = null,
    val sizeBytes: Long? = null,
    val message: String,
)
