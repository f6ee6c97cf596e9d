package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * How one part of a worker contract (parameters, input ports or output ports) differs between two
 * versions. Names are sorted; changed lists one entry per differing attribute.
 */
@Serializable
internal data class IpekMcpContractDelta(
    val added: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
    val changed: List<IpekMcpContractFieldChange> = emptyList(),
)

/** One attribute of one parameter or port whose value differs; JSON null stands for absent. */
@Serializable
internal data class IpekMcpContractFieldChange(
    val name: String,
    val attribute: String,
    val old: JsonElement,
    val new: JsonElement,
)
