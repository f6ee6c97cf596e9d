package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.WorkerSdkDocs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Locale

class IpekMcpContextService(
    private val workerGenerationPromptBuilder: WorkerSdkDocs
) {
    private fun workerSdkToolDefinition(): IpekMcpToolDefinition {
        return IpekMcpToolDefinition(
            name = "get_worker_sdk_rules",
            description = "Read the authoritative worker SDK material without depending on the open project or selected screen. " +
                "Before writing a Plugin.kt, use section=\"authoring\" — one call returning every " +
                "section needed to author a worker (overview, rules, reference, annotations, example, " +
                "gradle). For one exact SDK type use symbol=<Name> (for example EnumParam or " +
                "ExecutionContext.projectDatastore); section=\"sdk_index\" lists every declaration. " +
                "Request a single named section only to re-read one; resume large reads with " +
                "contentNextOffsetChars.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                // Clients that validate against this schema reject any argument not listed under
                // properties.
                put("additionalProperties", JsonPrimitive(false))
                put("properties", buildJsonObject {
                    // The accepted values are the plain sections plus three composite ones:
                    // "authoring", "sdk_index" and "full".
                    put("section", enumStringSchema(
                        SdkSections + "authoring" + "sdk_index" + "full",
                        "Reference section; default overview. Prefer \"authoring\" before writing worker code — it returns every authoring section in one call."
                    ))
                    put("symbol", stringSchema(
                        "One SDK declaration to return instead of a section, for example EnumParam, " +
                            "ExecutionContext, ExecutionContext.projectDatastore or WorkerExecutor. Use " +
                            "section=\"sdk_index\" to list every declaration."
                    ))
                    put("offsetChars", integerSchema("Character offset for resumable reads; default 0."))
                    put("maxChars", integerSchema("Maximum characters to return; default 32000, maximum 80000."))
                })
            },
            outputSchema = contextOutputSchema()
        )
    }

    private fun readWorkerSdkReference(arguments: JsonObject): IpekMcpContextResult {
        // A symbol lookup takes precedence over any section.
        val requestedSymbol = arguments["symbol"]?.jsonPrimitive?.contentOrNull?.trim()
        // A symbol that is blank after trimming is ignored, so the request falls through to
        // section handling.
        if (!requestedSymbol.isNullOrEmpty()) {
            return readWorkerSdkSymbol(requestedSymbol, arguments)
        }
        // Lowercasing with Locale.ROOT makes "Authoring" match the same way on every system
        // locale.
        val section = arguments["section"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase(Locale.ROOT)
        // `sdk_index` lists the declarations of the SDK source rather than a doc section.
        if (section == "sdk_index") {
            // The index is returned whole in one block. offsetChars and maxChars are not applied
            // to it.
            val index = workerSdkSource.index()
            val text = buildString {
                appendLine("Worker SDK declarations by file. Read one with get_worker_sdk_rules symbol=<Name>.")
                appendLine()
                append(index)
            }
            return IpekMcpContextResult(
                success = true,
                message = "Loaded the worker SDK declaration index (${text.length} chars).",
                blocks = listOf(
                    IpekMcpContextBlock("worker_sdk_index", "Worker SDK index", "sdk_rules", text, 100)
                ),
                sdkVersion = "3.4.0",
                section = "sdk_index"
            )
        }
        val docs = workerGenerationPromptBuilder.buildSections()
        // A missing, empty or whitespace-only section reads the overview.
        val selected = section?.takeIf { it.isNotBlank() } ?: "overview"
        // "authoring" skips any bundle section that buildSections did not produce. "full" joins
        // every built section in the map's iteration order.
        val sourceText = when (selected) {
            "full" -> docs.values.joinToString("\n\n")
            "authoring" -> AuthoringBundleSections.mapNotNull { docs[it] }.joinToString("\n\n")
            else -> docs[selected] ?: return IpekMcpContextResult(
                success = false,
                message = "Unknown worker SDK reference section '$selected'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        "get_worker_sdk_rules",
                        "Choose one of: ${(SdkSections + "authoring" + "full").joinToString()}. Use 'authoring' to get every authoring section in one call."
                    )
                )
            )
        }
        val requestedOffset = arguments["offsetChars"]?.jsonPrimitive?.intOrNull ?: 0
        // An offset past the end is clamped to the length. That gives empty content and a null
        // nextOffset rather than a substring exception.
        val offset = requestedOffset.coerceIn(0, sourceText.length)
        val requestedMax = arguments["maxChars"]?.jsonPrimitive?.intOrNull ?: 32_000
        val fullRead = arguments["resourceRead"]?.jsonPrimitive?.booleanOrNull == true
        // Without resourceRead the cap is 80,000 characters; with resourceRead=true it is 200,000.
        // The floor of 1 means maxChars=0 or a negative value still returns one character.
        val maxChars = requestedMax.coerceIn(1, if (fullRead) 200_000 else 80_000)
        // For example, with 50,000 chars, offset 0 and max 32,000, end is 32,000. The next call
        // covers 32,000 to 50,000 and ends the read.
        val end = (offset + maxChars).coerceAtMost(sourceText.length)
        val content = sourceText.substring(offset, end)
        // This is null once the slice reaches the end, which is what marks the reply as not
        // truncated.
        val nextOffset = end.takeIf { it < sourceText.length }
        val nextActions = mutableListOf<IpekMcpNextAction>()
        if (nextOffset != null) {
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Continue the '$selected' section.",
                suggestedArguments = buildJsonObject {
                    // The continuation repeats the normalised section name and the clamped
                    // maxChars, so every chunk has the same width.
                    put("section", selected)
                    put("offsetChars", nextOffset)
                    put("maxChars", maxChars)
                }
            )
        }
        // The overview points to the authoring bundle, the bundle to the declaration index.
        if (selected == "overview") {
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Get every authoring section in one call before writing worker code.",
                suggestedArguments = buildJsonObject { put("section", "authoring") }
            )
        }
        if (selected == "authoring") {
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Look up one exact SDK type by name only if the annotations and example leave a signature unclear.",
                suggestedArguments = buildJsonObject { put("section", "sdk_index") }
            )
        }
        // contentSha256 and contentTotalChars describe the whole source text, not this slice.
        // Every chunk of one read therefore reports the same hash.
        return IpekMcpContextResult(
            success = true,
            message = "Loaded worker SDK $selected reference (${content.length} chars at offset $offset of ${sourceText.length}).",
            blocks = listOf(
                IpekMcpContextBlock(
                    key = "worker_sdk_$selected",
                    title = "Worker SDK ${selected.replace('_', ' ').replaceFirstChar { char -> char.uppercaseChar() }}",
                    kind = "sdk_rules",
                    content = content,
                    byteEstimate = 100
                )
            ),
            sdkVersion = "3.4.0",
            section = selected,
            contentSha256 = sha256(sourceText),
            contentCharOffset = offset,
            contentCharLength = content.length,
            contentTotalChars = sourceText.length,
            contentNextOffsetChars = nextOffset,
            contentTruncated = nextOffset != null,
            nextActions = nextActions
        )
    }

    // The worker SDK source, built once on first use.
    private val workerSdkSource: KotlinSourceReference by lazy {
        KotlinSourceReference(
            sdkVersion = "3.4.0",
            source = WorkerSdkSource.source
        )
    }

    private fun readWorkerSdkSymbol(symbol: String, arguments: JsonObject): IpekMcpContextResult {
        val matches = workerSdkSource.lookup(symbol)
        if (matches.isEmpty()) {
            return IpekMcpContextResult(
                success = false,
                message = "No worker SDK declaration is named '$symbol'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        "get_worker_sdk_rules",
                        "List every SDK declaration, then look one up by exact name.",
                        buildJsonObject { put("section", "sdk_index") }
                    )
                )
            )
        }
        // Symbol lookups use their own limits: a default of 16,000 characters, clamped to
        // 1,000–80,000. resourceRead does not raise them.
        val maxChars = (arguments["maxChars"]?.jsonPrimitive?.intOrNull ?: 16_000).coerceIn(1_000, 80_000)
        // At most 8 matching declarations are rendered, but the message still reports the total
        // match count.
        val content = workerSdkSource.render(matches.take(8), maxChars)
        return IpekMcpContextResult(
            success = true,
            message = "Loaded ${matches.size} worker SDK declaration(s) named '$symbol'.",
            blocks = listOf(
                IpekMcpContextBlock(
                    key = "worker_sdk_symbol",
                    title = "Worker SDK: $symbol",
                    kind = "sdk_rules",
                    content = content,
                    byteEstimate = 100
                )
            ),
            sdkVersion = "3.4.0",
            section = "symbol"
        )
    }

    private fun ipekGuideToolDefinition(): IpekMcpToolDefinition {
        return IpekMcpToolDefinition(
            name = "get_ipek_guide",
            title = "Ipek Guide",
            description = "Ipek's handbook for AI, bundled with this Ipek version. Call it once with no " +
                "arguments before planning, building or answering how-to questions: it explains how " +
                "projects, workflows, workers, the Library, the Marketplace, the Project DB and the " +
                "Project document fit together, how to plan an automation with the user, and the rules " +
                "that always apply. Then read one topic with topic=<id>, or search every topic with " +
                "query=<words>.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("additionalProperties", JsonPrimitive(false))
                put("properties", buildJsonObject {
                    // Allowed topic values come from the handbook's own id list, so new topics
                    // appear here without editing the schema.
                    put("topic", enumStringSchema(IpekAgentHandbook.topicIds, "Topic to read; default start (the map)."))
                    put("query", stringSchema(
                        "Words to search for across every topic, for example \"run per item\" or \"secret parameter\". " +
                            "Returns the best-matching sections."
                    ))
                    put("offsetChars", integerSchema("Character offset for resumable reads; default 0."))
                    put("maxChars", integerSchema("Maximum characters to return; default 24000, maximum 60000."))
                })
            },
            outputSchema = contextOutputSchema()
        )
    }

    companion object {
        // Sections joined into one `section="authoring"` reply.
        private val AuthoringBundleSections = listOf(
            "overview",
            "rules",
            "reference",
            "annotations",
            "example",
            "gradle"
        )
        /**
         * These are the single sections a caller may name directly; they feed the schema enum and
         * the error hint.
         */
        private val SdkSections = listOf("overview", "rules", "reference", "annotations", "example", "gradle")
    }
}
