package com.quameren.desktop.agentcontrol

/** Credential detector: a category name and the regex that matches it. */
internal data class HardcodedCredentialPattern(
    val category: String,
    val regex: Regex,
)
