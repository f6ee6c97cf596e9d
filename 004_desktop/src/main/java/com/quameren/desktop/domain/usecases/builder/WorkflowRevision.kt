package com.quameren.desktop.domain.usecases.builder

/**
 * Identifies a specific revision of a workflow.
 */
public data class WorkflowRevision(
    val graph: String,
    val config: String,
) {
    /**
     * Joins both hashes with a dot, e.g. "ab12.cd34". parse splits on that dot.
     */
    public val key: String get() = "$graph.$config"

    public companion object {
        /** Parses a revision key string back into a [WorkflowRevision], or null if malformed. */
        public fun parse(key: String): WorkflowRevision? {
            val parts = key.trim().split(".")
            // Rejects extra dots or an empty half, e.g. "a.b.c" or ".b".
            if (parts.size != 2 || parts.any { it.isBlank() }) return null
            return WorkflowRevision(graph = parts[0], config = parts[1])
        }
    }
}
