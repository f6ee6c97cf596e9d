/*
 * Turns an ipek link into a typed reference to a recording, workflow, dashboard or worker, plus a
 * numeric time that only recording links may carry.
 */
package com.quameren.desktop.plan

import java.net.URI

data class ProjectDocumentLink(
    val kind: LinkKind,
    val id: String,
    val timeMs: Long,
) {
    enum class LinkKind { RECORDING, WORKFLOW, DASHBOARD, WORKER }

    companion object {
        // Parses an ipek:// link; anything malformed yields null.
        fun parse(raw: String): ProjectDocumentLink? = runCatching {
            val uri = URI(raw)
            if (uri.scheme != "ipek" || uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
            val host = uri.host ?: return null
            val kind = when (host) {
                "recording" -> LinkKind.RECORDING
                "workflow" -> LinkKind.WORKFLOW
                "dashboard" -> LinkKind.DASHBOARD
                "worker" -> LinkKind.WORKER
                else -> return null
            }
            // rawPath keeps percent escapes, so an encoded character fails the pattern instead of
            // being decoded into the id.
            val rawId = uri.rawPath.removePrefix("/")
            if (!Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,255}").matches(rawId)) return null
            if (kind == LinkKind.RECORDING && !PlanStorage.isValidPlanId(rawId)) return null
            val time = if (uri.rawQuery != null) {
                if (kind != LinkKind.RECORDING) return null
                val query = uri.rawQuery
                if (!query.matches(Regex("t=[0-9]+"))) return null
                // Digits too long for a Long, such as t=99999999999999999999, give null here.
                query.removePrefix("t=").toLongOrNull() ?: return null
            } else 0L
            ProjectDocumentLink(kind, rawId, time)
        }.getOrNull()
    }
}
