package com.quameren.desktop.agentcontrol

/** Checkpoint safety rejection carrying the structured issue; its message is the issue's message. */
public class AgentCheckpointSafetyException(
    public val issue: AgentCheckpointSafetyIssue,
) : IllegalStateException(issue.message)
