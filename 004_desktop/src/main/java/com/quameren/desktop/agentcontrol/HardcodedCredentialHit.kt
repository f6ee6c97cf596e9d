package com.quameren.desktop.agentcontrol

/** Credential category and line number of a hardcoded credential match. */
internal data class HardcodedCredentialHit(
    val category: String,
    val lineNumber: Int,
)
