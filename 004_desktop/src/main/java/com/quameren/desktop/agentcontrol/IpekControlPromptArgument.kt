package com.quameren.desktop.agentcontrol

/** Argument of a control prompt: name, description and whether it is required. */
public data class IpekControlPromptArgument(
    val name: String,
    val description: String,
    val required: Boolean,
)
