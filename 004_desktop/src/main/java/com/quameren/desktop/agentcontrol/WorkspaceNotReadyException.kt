package com.quameren.desktop.agentcontrol

/**
 * The active project workspace has not registered a lifecycle handler.
 *
 * [ProjectWorkspaceGate] returns this failure when no handler is installed.
 */
public class WorkspaceNotReadyException(message: String) : IllegalStateException(message)
