/*
 * Carries the outcome of a context request as a serializable value and renders it as plain text
 * through asText. With no blocks it prints only the message, an optional error code and the tool
 * names of the next actions. Otherwise it prints timestamps, any pending changes with their review
 * token, each block under a heading, and a note giving the offset where truncated content
 * continues.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.plan.ProjectActivityItem
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpContextResult(
    val ok: Boolean,
    val message: String,
    val errorCode: String? = null,
    val blocks: List<IpekMcpContextBlock>,
    val nextActions: List<IpekMcpNextAction> = emptyList(),
    val sdkVersion: String? = null,
    val referenceSection: String? = null,
    val contentHash: String? = null,
    val updatedAtEpochMs: Long? = null,
    val pendingChanges: List<ProjectActivityItem> = emptyList(),
    val reviewToken: String? = null,
    val lastReviewedAtEpochMs: Long? = null,
    val contentOffsetChars: Int? = null,
    val contentReturnedChars: Int? = null,
    val contentTotalChars: Int? = null,
    val contentNextOffsetChars: Int? = null,
    val contentTruncated: Boolean = false,
) {
    fun asText(): String {
        // With no blocks, timestamps, pending changes and the truncation note are never shown, and
        // the text is not trimmed.
        if (blocks.isEmpty()) {
            return buildString {
                append(message)
                errorCode?.let { append("\nError code: $it") }
                if (nextActions.isNotEmpty()) {
                    append("\nNext: ")
                    append(nextActions.joinToString { it.toolName })
                }
            }
        }
        return buildString {
            append(message).append('\n')
            // Instant prints in ISO-8601 form in UTC.
            updatedAtEpochMs?.let { append("Last updated: ").append(Instant.ofEpochMilli(it)).append('\n') }
            lastReviewedAtEpochMs?.let { append("Last reviewed: ").append(Instant.ofEpochMilli(it)).append('\n') }
            if (pendingChanges.isNotEmpty()) {
                append("Changes awaiting review:").append('\n')
                pendingChanges.forEach { item ->
                    append("- ")
                        .append(item.kind)
                        .append(": ")
                        .append(item.title)
                        .append(" (")
                        .append(item.action)
                        .append("; id=")
                        .append(item.itemId)
                        .append("; version=")
                        .append(item.version)
                        .append(")")
                        .append('\n')
                }
                // The token is printed only when there are pending changes, because it sits inside
                // that branch.
                reviewToken?.let { token -> append("Review token for these items: ").append(token).append('\n') }
            }
            blocks.forEachIndexed { index, block ->
                if (index > 0) append('\n')
                append("## ").append(block.title).append('\n')
                append(block.content)
            }
            if (contentTruncated) {
                // If the next offset is null, the total length is printed instead; if both are
                // null, the text reads "null".
                val next = contentNextOffsetChars ?: contentTotalChars
                append("\n\nMore content is available at offset ").append(next).append('.')
            }
        }.trim()
    }
}
