package com.quameren.desktop.agentcontrol

/** Ipek surface an agent request comes from, with optional project, thread and client details. */
public data class IpekActorContext(
    public val surface: AgentControlChannel,
    public val projectId: String? = null,
    public val threadId: String? = null,
    public val clientName: String? = null,
)
