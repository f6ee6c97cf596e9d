/*
 * Carries a tool call's text output, its JSON structured content, an error flag and any returned
 * images. toString prints every field under an Ipek-prefixed name.
 */
package com.quameren.desktop.agentcontrol

import kotlinx.serialization.json.JsonElement

data class ControlToolResult(
    val text: String,
    val structuredContent: JsonElement,
    val isError: Boolean,
    /** Images returned alongside [text]; empty by default. */
    val images: List<IpekToolImage> = emptyList()
) {
    override fun toString(): String =
        "IpekControlToolResult(text=$text, structuredContent=$structuredContent, isError=$isError, images=$images)"
}
