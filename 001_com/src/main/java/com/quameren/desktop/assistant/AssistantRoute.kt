package com.quameren.desktop.assistant

/** The assistant's context request under the name the assistant providers use. */
typealias AssistantRoute = com.quameren.desktop.redaction.CheckpointSummary

/** The context block type the assistant providers build. */
typealias ContextBlock = com.quameren.desktop.redaction.ContextBlock
