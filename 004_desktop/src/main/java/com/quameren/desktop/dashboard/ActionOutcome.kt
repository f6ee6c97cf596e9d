/*
 * Models the possible results of an action or link request as a closed set of cases, each of which
 * writes itself as a JSON object. Most cases tag that object with an "outcome" field naming the
 * case. Token and OpenedOutcome carry no such tag, so a consumer must tell them apart by their
 * other keys.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

sealed interface ActionOutcome {
    fun toJson(): JsonObject

    data class Done(val page: String?, val params: Map<String, List<String>>, val notice: String?) : ActionOutcome {
        override fun toJson(): JsonObject = buildJsonObject {
            put("outcome", "done")
            // A null notice is written as an explicit JSON null rather than left out, so the key
            // is always present.
            put("notice", notice?.let(::JsonPrimitive) ?: JsonNull)
            // The navigate object appears only when page is non-null, and params are dropped
            // otherwise. Each param keeps its list of strings as a JSON array, e.g. tab to [a, b]
            // becomes {"tab":["a","b"]}.
            page?.let {
                put("navigate", buildJsonObject {
                    put("page", it)
                    put("params", JsonObject(params.mapValues { entry -> JsonArray(entry.value.map(::JsonPrimitive)) }))
                })
            }
        }
    }

    data class Confirm(val url: String) : ActionOutcome {
        override fun toJson(): JsonObject = buildJsonObject {
            put("outcome", "confirm")
            put("url", url)
        }
    }

    data class Token(val token: String) : ActionOutcome {
        /**
         * Holds only the token key, with no outcome tag.
         */
        override fun toJson(): JsonObject = buildJsonObject { put("token", token) }
    }

    data class MessageOutcome(
        val title: String,
        val message: String,
        val refresh: Boolean,
        val opensSettings: Boolean
    ) : ActionOutcome {
        override fun toJson(): JsonObject = buildJsonObject {
            put("outcome", "message")
            put("title", title)
            put("message", message)
            put("refresh", refresh)
            put("opensSettings", opensSettings)
        }
    }

    data class Stale(val message: String) : ActionOutcome {
        override fun toJson(): JsonObject = buildJsonObject {
            put("outcome", "stale")
            put("message", message)
        }
    }

    data class OpenedOutcome(val opened: Boolean, val message: String? = null) : ActionOutcome {
        override fun toJson(): JsonObject = buildJsonObject {
            // Reports success under "ok" instead of an outcome tag. As with Done's notice, an
            // absent message becomes JSON null.
            put("ok", opened)
            put("message", message?.let(::JsonPrimitive) ?: JsonNull)
        }
    }
}
