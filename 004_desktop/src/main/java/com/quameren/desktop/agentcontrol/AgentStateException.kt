package com.quameren.desktop.agentcontrol

/** Agent state failure with a caller-supplied message. */
public class AgentStateException(message: String) : IllegalStateException(message)
