package com.quameren.desktop.redaction

/** One titled piece of context handed to an agent; a higher [priority] ranks it earlier. */
data class ContextBlock(
    val id: String,
    val title: String,
    val kind: String,
    val content: String,
    val priority: Int,
)
