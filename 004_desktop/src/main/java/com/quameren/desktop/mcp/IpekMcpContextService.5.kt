package com.quameren.desktop.mcp

import com.quameren.desktop.memory.ProjectPlanMemoryService
import com.quameren.desktop.plan.ProjectActivityTracker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class IpekMcpContextService(
    private val projectPlanMemoryService: ProjectPlanMemoryService,
    private val activityTracker: ProjectActivityTracker? = null,
) {
    private suspend fun readProjectDocument(
        arguments: JsonObject = JsonObject(emptyMap()),
        successMessage: String = "Loaded the project document.",
    ): IpekMcpContextResult {
        val snapshot = projectPlanMemoryService.loadPlan()
        val documentText = snapshot?.content.orEmpty()
        // A missing or blank responseView means "full". Case and surrounding spaces are ignored,
        // so " Index " selects "index".
        val responseView = arguments.stringArg("responseView")?.trim()?.lowercase().orEmpty().ifBlank { "full" }
        val result = when (responseView) {
            "full" -> projectDocumentResult(
                documentText = documentText,
                successMessage = successMessage,
                offset = arguments["offsetChars"]?.jsonPrimitive?.intOrNull,
                max = arguments["maxChars"]?.jsonPrimitive?.intOrNull,
                limit = null,
                responseView = "full",
            )

            "index" -> projectDocumentIndexResult(documentText)
            "section" -> projectDocumentSectionResult(documentText, arguments.stringArg("section"), arguments)
            else -> IpekMcpContextResult(
                success = false,
                message = "Unknown Project Document responseView '$responseView'.",
                errorCode = "invalid_argument",
                emptyList(),
                nextActions = listOf(IpekMcpNextAction(toolName = "get_project_document", reason = "Choose responseView=full, index, or section.")),
            )
        }
        // A failed overview load is reported in the message instead of failing the read.
        val overviewResult = runCatching { activityTracker?.loadOverview() }
        // On failure this is null, so the pending fields come back empty or null.
        val overview = overviewResult.getOrNull()
        val message = result.message + if (overviewResult.isFailure) {
            " Latest changes could not be checked; an empty pending list is not evidence that the document is current. Retry this read."
        } else ""
        // Only the first 100 pending changes are returned, while totalPendingCount still reports
        // the full count.
        return result.copy(
            message = message,
            documentRevision = snapshot?.revision,
            pendingChanges = overview?.items?.take(100)?.map { redactPendingChange(it) }.orEmpty(),
            latestPendingRevision = overview?.latestRevision,
            totalPendingCount = overview?.totalCount,
        )
    }

    // Marks pending changes as reviewed once the caller proves it read the current document.
    private suspend fun acknowledgeProjectChanges(arguments: JsonObject): IpekMcpContextResult = projectPlanMemoryService.withPlanLock {
        // The text is read inside the plan lock so the hash check and the review apply to the same
        // document text.
        val documentText = fetchPlanMarkdown()
        val expectedRevision = arguments.stringArg("expectedRevision")
        val reviewToken = arguments.stringArg("reviewToken")
        // All three conditions must hold. The hash is taken from the text read under this lock, so
        // any edit since the caller's read makes expectedRevision stale and the request is
        // rejected.
        if (expectedRevision != sha256(documentText) || reviewToken.isNullOrBlank() || arguments.booleanArg("confirmReview") != true) {
            return@withPlanLock projectDocumentResult(
                documentText = documentText,
                successMessage = "Read the current Project document and pending changes, then provide its contentHash, reviewToken and confirmReview=true.",
                false,
                errorCode = "review_precondition_failed",
            )
        }
        val tracker = activityTracker ?: return@withPlanLock projectDocumentResult(
            documentText = documentText,
            successMessage = "Project change review is unavailable.",
            false,
            errorCode = "review_unavailable",
        )
        val applied = runCatching {
            tracker.applyReview(reviewToken)
        }.getOrElse {
            // Any exception from applyReview is reported as an invalid token, whatever its cause.
            return@withPlanLock projectDocumentResult(
                documentText = documentText,
                successMessage = "Invalid or unavailable review token.",
                false,
                errorCode = "invalid_review_token",
            )
        }
        val snapshot = projectPlanMemoryService.loadPlan()
        // The overview is refreshed after the review so the returned pending list leaves out what
        // was just reviewed.
        val overview = tracker.refreshOverview()
        projectDocumentResult(documentText, "Reviewed $applied project change(s); document text was unchanged.").copy(
            documentRevision = snapshot?.revision,
            pendingChanges = overview.items.take(100).map { redactPendingChange(it) },
            latestPendingRevision = overview.latestRevision,
            totalPendingCount = overview.totalCount,
        )
    }

}
