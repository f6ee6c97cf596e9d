/*
 * Wraps a resource template definition with the channels allowed to call it and the permissions it
 * requires. Both sets are private, so outside code sees them only through equality and toString.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpResourceTemplateDefinition

data class ControlResourceTemplateSpec(
    val definition: IpekMcpResourceTemplateDefinition,
    private val callableBy: Set<AgentControlChannel>,
    private val requiredPermissions: Set<IpekMcpPermission>
) {
    override fun toString(): String =
        "IpekControlResourceTemplateSpec(definition=$definition, callableBy=$callableBy, requiredPermissions=$requiredPermissions)"
}
