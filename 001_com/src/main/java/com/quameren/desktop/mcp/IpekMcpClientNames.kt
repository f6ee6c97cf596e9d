package com.quameren.desktop.mcp

/**
 * Client names as sent in initialize's clientInfo.name. [family] is a stable analytics bucket;
 * [pretty] is what the UI shows, or null when the client gave no usable name.
 */
object IpekMcpClientNames {
    private const val DefaultClientName = "external_mcp"

    private data class Family(val id: String, val displayName: String, val markers: List<String>)

    private val families = listOf(
        Family("claude_code", "Claude Code", listOf("claude-code", "claude code", "claude_code")),
        Family("claude_desktop", "Claude", listOf("claude-ai", "claude desktop", "claude")),
        Family("codex", "Codex", listOf("codex")),
        Family("cursor", "Cursor", listOf("cursor")),
        Family("vscode", "VS Code", listOf("visual studio code", "vscode", "vs code")),
        Family("windsurf", "Windsurf", listOf("windsurf")),
        Family("gemini", "Gemini CLI", listOf("gemini")),
    )

    private fun findFamily(clientName: String?): Family? {
        val normalized = clientName?.trim()?.lowercase().orEmpty()
        if (normalized.isEmpty() || normalized == DefaultClientName) return null
        return families.firstOrNull { family -> family.markers.any { normalized.contains(it) } }
    }

    /** "unknown" for no name, "other" for a name that matches no known client. */
    fun family(clientName: String?): String {
        val name = clientName?.trim().orEmpty()
        if (name.isEmpty() || name == DefaultClientName) return "unknown"
        return findFamily(name)?.id ?: "other"
    }

    fun pretty(clientName: String?): String? {
        val name = clientName?.trim().orEmpty()
        if (name.isEmpty() || name == DefaultClientName) return null
        return findFamily(name)?.displayName ?: name
    }
}
