/*
 * Describes a prompt by its name, title, description and arguments, along with the channels that
 * may call it and the permissions it requires.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpPermission

data class ControlPromptSpec(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<IpekControlPromptArgument>,
    @JvmField val callableBy: Set<AgentControlChannel> = ControlChannelSets.getChannels(),
    @JvmField val requiredPermissions: Set<IpekMcpPermission> = emptySet()
) {
    override fun toString(): String =
        "IpekControlPromptSpec(name=$name, title=$title, description=$description, arguments=$arguments" +
            ", callableBy=$callableBy, requiredPermissions=$requiredPermissions)"
}
