/*
 * Records one client's plan agent action and when it happened, optionally naming a recording.
 */
package com.quameren.desktop.mcp

data class PlanAgentActivity(
    val kind: Kind,
    val client: String,
    val at: Long,
    val recordingId: String? = null,
) {
    enum class Kind { READ_RECORDING }
}
