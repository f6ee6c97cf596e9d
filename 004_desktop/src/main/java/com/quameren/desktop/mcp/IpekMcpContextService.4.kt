package com.quameren.desktop.mcp

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.text.Charsets

class IpekMcpContextService {
    private fun readIpekGuide(args: JsonObject): IpekMcpContextResult {
        // A blank query counts as no query.
        val query = args.stringArg("query")?.trim()?.takeIf { it.isNotBlank() }
        // Topic IDs are lowercased, so matching ignores case.
        val topicId = args.stringArg("topic")?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        // An unknown topic is rejected before any search, so a query scoped to a bad topic errors
        // instead of returning no hits.
        if (topicId != null && IpekAgentHandbook.topic(topicId) == null) {
            return IpekMcpContextResult(
                ok = false,
                summary = "Unknown Ipek guide topic '$topicId'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        tool = "get_ipek_guide",
                        reason = "Choose one of: " + IpekAgentHandbook.topicIds.joinToString(", ") + ", or search with query.",
                    ),
                ),
            )
        }
        // When a query is given, offsetChars and maxChars are ignored.
        if (query != null) return searchIpekGuide(query, topicId)

        // The topic ID was checked above, so this lookup only fails if "start" itself is missing
        // from the handbook.
        val topic = IpekAgentHandbook.topic(topicId ?: "start")!!
        // The start topic is served as the handbook's topic map.
        val content = if (topic.id == "start") IpekAgentHandbook.map() else topic.content
        // Offsets outside the content are clamped rather than rejected. An offset at or past the
        // end returns an empty page with no continuation.
        val start = (args["offsetChars"]?.jsonPrimitive?.intOrNull ?: 0).coerceIn(0, content.length)
        // A zero or negative maxChars becomes 1, so each page always advances by at least one
        // character while content remains.
        val budget = (args["maxChars"]?.jsonPrimitive?.intOrNull ?: 24000)
            .coerceIn(1, 60000)
        // For example, with 50000 chars, offset 0 and the default budget, the page covers 0..24000
        // and the next offset is 24000.
        val end = (start + budget).coerceAtMost(content.length)
        val page = content.substring(start, end)
        // This is null once the page reaches the end. That stops the continuation action and
        // clears truncated.
        val nextOffset = end.takeIf { it < content.length }
        val next = buildList {
            if (nextOffset != null) {
                add(
                    IpekMcpNextAction(
                        tool = "get_ipek_guide",
                        reason = "Continue the '${topic.id}' topic.",
                        args = buildJsonObject {
                            put("topic", topic.id)
                            put("offsetChars", nextOffset)
                            // The clamped budget is echoed back, so every continuation keeps the
                            // same page size.
                            put("maxChars", budget)
                        },
                    ),
                )
            }
            if (topic.id == "start") {
                add(
                    IpekMcpNextAction(
                        tool = "get_ipek_guide",
                        reason = "Before proposing a new automation, read how to plan one with the user.",
                        args = buildJsonObject { put("topic", "planning") },
                    ),
                )
            }
        }
        return IpekMcpContextResult(
            ok = true,
            summary = "Loaded Ipek guide topic '${topic.id}' (${page.length} chars at offset $start of ${content.length}).",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "ipek_guide_${topic.id}",
                    title = topic.title,
                    kind = "ipek_guide",
                    content = page,
                    priority = 100,
                ),
            ),
            nextActions = next,
            topicId = topic.id,
            contentChars = content.length,
            contentSha256 = sha256(content),
            offsetChars = start,
            returnedChars = page.length,
            nextOffsetChars = nextOffset,
            truncated = nextOffset != null,
        )
    }

    private fun searchIpekGuide(query: String, topicId: String?): IpekMcpContextResult {
        val hits = IpekAgentHandbook.search(query, maxResults = 5, topicId = topicId)
        if (hits.isEmpty()) {
            return IpekMcpContextResult(
                ok = true,
                summary = "No Ipek guide section matched '$query'. Read the map (no arguments) to see every topic.",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(tool = "get_ipek_guide", reason = "Read the topic map."),
                ),
            )
        }
        // Block IDs are 1-based, and priority drops by one per rank, so the best hit sorts first.
        val blocks = hits.mapIndexed { index, hit ->
            IpekMcpContextBlock(
                id = "ipek_guide_hit_${index + 1}",
                title = "${hit.heading} (topic=${hit.topicId})",
                kind = "ipek_guide_search",
                content = hit.excerpt,
                priority = 100 - index,
            )
        }
        // Follow-ups point to at most two distinct topics, in hit order.
        return IpekMcpContextResult(
            ok = true,
            summary = "Found ${hits.size} Ipek guide section(s) for '$query'. Read a whole topic with topic=<id>.",
            blocks = blocks,
            nextActions = hits.map { it.topicId }.distinct().take(2).map { matchId ->
                IpekMcpNextAction(
                    tool = "get_ipek_guide",
                    reason = "Read the whole '$matchId' topic.",
                    args = buildJsonObject { put("topic", matchId) },
                )
            },
        )
    }

    /**
     * Tools not listed here get no suggested follow-ups.
     */
    private fun nextActionsForTool(tool: String): List<IpekMcpNextAction> = when (tool) {
        "get_selected_workflow_context" -> listOf(
            IpekMcpNextAction("list_workflows", "Discover workflow IDs without relying on UI selection."),
            IpekMcpNextAction("get_workflow_design", "Read one explicitly addressed workflow by workflowId."),
        )
        "validate_workflow" -> listOf(
            IpekMcpNextAction("validate_workflow_design", "Validate a workflow reliably by workflowId."),
        )
        "get_run" -> listOf(
            IpekMcpNextAction("get_workflow_run", "Read a run reliably by workflowId; omit runId for latest."),
        )
        "get_run_logs" -> listOf(
            IpekMcpNextAction("get_run_logs_by_id", "Read persisted logs by workflowId and runId."),
        )
        "list_runs" -> listOf(
            IpekMcpNextAction("list_workflow_runs", "List persisted runs reliably by workflowId."),
        )
        "list_marketplace_catalog" -> listOf(
            IpekMcpNextAction("search_marketplace", "Search the public marketplace with an optional query."),
        )
        else -> emptyList()
    }

    /**
     * Gives 64 lowercase hex characters over the UTF-8 bytes.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun enumStringSchema(values: List<String>, description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
        put("enum", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
    }

    private fun integerSchema(description: String) = buildJsonObject {
        put("type", "integer")
        put("description", description)
    }

    private fun stringSchema(description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    private fun booleanSchema(description: String) = buildJsonObject {
        put("type", "boolean")
        put("description", description)
    }

    /**
     * Objects, arrays and JSON null all yield null here.
     */
    private fun JsonObject.stringArg(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.booleanArg(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull

}
