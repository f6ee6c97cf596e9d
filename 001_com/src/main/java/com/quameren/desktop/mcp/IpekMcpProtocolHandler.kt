package com.quameren.desktop.mcp

private const val MaxClientNameChars = 64

private const val DefaultClientName = "external_mcp"

private const val MaxTrackedSessions = 512

// Access-ordered map that drops the least recently used session once it holds more than MaxTrackedSessions.
private class ClientNamesBySession : LinkedHashMap<String, String>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
        // Runs after each insert, so the map never keeps more than MaxTrackedSessions entries.
        return size > MaxTrackedSessions
    }
}
