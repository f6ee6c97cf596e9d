package com.quameren.desktop.mcp

import com.quameren.desktop.plan.ProjectActivityTracker
import com.quameren.desktop.redaction.ProjectPlanMemoryService
import com.quameren.desktop.redaction.Redactor
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpContextService(
    private val projectPlanMemoryService: ProjectPlanMemoryService,
    private val activityTracker: ProjectActivityTracker?,
    private val redactor: Redactor,
) {
    // Applies a Project Document patch: checks the expected revision and the review token, saves or deletes
    // the document, and builds the reply with the project changes that still await review.
    private suspend fun patchProjectDocument(arguments: JsonObject): IpekMcpContextResult {
        // The plan lock spans the read, the revision check and the write, so no other patch under
        // the same lock can save between the comparison and savePlan.
        return projectPlanMemoryService.withPlanLock {
            val current = fetchPlanMarkdown()
            // The revision is the SHA-256 of the current markdown, so any edit to the document,
            // however small, makes an older expectedRevision fail.
            val currentRevision = sha256(current)
            val expectedRevision = arguments.stringArg("expectedRevision")?.trim()
            val deleteDocument = arguments.booleanArg("deleteDocument") == true
            // Every failure is audited and returns the unchanged current document with a hint to
            // re-read it before retrying.
            fun patchFailure(errorCode: String, message: String, deleteRequested: Boolean = false): IpekMcpContextResult {
                auditProjectDocumentPatch(deleteRequested, false, errorCode, message)
                return projectDocumentResult(
                    current,
                    message,
                    false,
                    errorCode,
                    listOf(
                        IpekMcpNextAction(
                            "get_project_document",
                            "Read the latest Project Document revision before retrying.",
                        ),
                    ),
                )
            }
            // A missing revision is rejected before confirmation and the revision match are
            // checked, so these three errors come in that order.
            if (expectedRevision.isNullOrBlank()) {
                return@withPlanLock patchFailure("invalid_argument", "patch_project_document requires expectedRevision from get_project_document.")
            }
            if (arguments.booleanArg("confirmPatch") != true) {
                return@withPlanLock patchFailure("confirmation_required", "patch_project_document requires confirmPatch=true.", deleteDocument)
            }
            if (expectedRevision != currentRevision) {
                return@withPlanLock patchFailure("revision_mismatch", "Project Document revision mismatch. Expected $expectedRevision but current revision is $currentRevision.", deleteDocument)
            }
            val reviewToken = arguments.stringArg("reviewToken")
            // The token is checked before anything is written, so an invalid token leaves the
            // document unchanged. A null activityTracker throws inside the try and is reported as
            // invalid_review_token too.
            if (reviewToken != null) {
                try {
                    (activityTracker ?: error("Project change review is unavailable.")).checkReviewToken(reviewToken)
                } catch (e: Exception) {
                    return@withPlanLock patchFailure("invalid_review_token", "Invalid project change review token.")
                }
            }
            val section = arguments.stringArg("section")?.trim()?.takeIf(String::isNotBlank)
            val upsertSection = arguments.booleanArg("upsertSection") == true
            val deleteSection = arguments.booleanArg("deleteSection") == true
            val replacement = arguments.stringArg("markdown")
            // deleteDocument must be the only operation requested, so a whole-document delete is
            // never mixed with edits.
            if (deleteDocument && (replacement != null || section != null || upsertSection || deleteSection)) {
                return@withPlanLock patchFailure("invalid_argument", "deleteDocument=true cannot be combined with markdown, section, upsertSection, or deleteSection.", true)
            }
            if (deleteSection && section == null) {
                return@withPlanLock patchFailure("invalid_argument", "deleteSection=true requires section=<heading>.", true)
            }
            if (deleteSection && replacement != null) {
                return@withPlanLock patchFailure("invalid_argument", "Provide either deleteSection=true or markdown, not both.", true)
            }
            if (!deleteDocument && !deleteSection && replacement.isNullOrBlank()) {
                return@withPlanLock patchFailure("invalid_argument", "patch_project_document requires non-empty markdown unless deleteDocument=true.")
            }
            if ((replacement?.length ?: 0) > 200_000) {
                return@withPlanLock patchFailure("content_too_large", "Project Document updates are limited to 200000 characters.")
            }
            val replacementText = when {
                // Deleting the document yields empty text, which also keeps the size check below
                // trivially satisfied.
                deleteDocument -> ""
                section != null -> {
                    val patch = patchMarkdownSection(current, section, replacement, deleteSection, upsertSection)
                    val patchError = patch.error
                    if (patchError != null) {
                        return@withPlanLock patchFailure(patchError.code, patchError.message, deleteSection)
                    }
                    patch.markdown
                }
                else -> requireNotNull(replacement)
            }
            // The limit is checked again after merging a section, because the merged document can
            // exceed 200000 characters even when the section text alone does not.
            if (replacementText.length > 200_000) {
                return@withPlanLock patchFailure("content_too_large", "Project Document updates are limited to 200000 characters.", deleteSection)
            }
            // CancellationException is rethrown so coroutine cancellation propagates instead of
            // being reported as write_failed.
            val nextMarkdown = runCatching {
                if (deleteDocument) {
                    deletePlan()
                    ""
                } else {
                    savePlan(replacementText)
                    replacementText
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                return@withPlanLock patchFailure("write_failed", "Failed to update the Project Document: ${error.message ?: error::class.simpleName.orEmpty()}", deleteDocument || deleteSection)
            }
            val successMessage = when {
                deleteDocument -> "Deleted the Project Document."
                deleteSection -> "Deleted Project Document section '$section'."
                section != null -> "Updated Project Document section '$section'."
                else -> "Updated the Project Document."
            }
            // The saved text is never altered; only a warning is added. An empty result, as after
            // deleteDocument, skips the check.
            val safetyNotice = if (nextMarkdown.isNotEmpty() && redactor.redact(nextMarkdown) != nextMarkdown) {
                " Warning: the saved text contains a secret-like value. Ipek kept the local document unchanged but redacts that value from agent responses; remove credentials from the Project Document."
            } else ""
            val result = successMessage + safetyNotice
            auditProjectDocumentPatch(deleteDocument || deleteSection, true, null, result)
            // Review is applied only after a successful save; a failure here does not undo the
            // save and is only reported in reviewSuffix.
            val reviewResult = reviewToken?.let { runCatching { activityTracker?.applyReview(it) } }
            val reviewedCount = reviewResult?.getOrNull()
            val overview = activityTracker?.refreshOverview()
            // pendingCount counts every pending item, while pendingChanges returns at most the
            // first 100.
            val pendingCount = overview?.items?.size ?: 0
            val reviewSuffix = when {
                reviewResult?.isFailure == true -> " The document saved, but review acknowledgement failed; read pending changes again."
                reviewedCount != null -> " Reviewed $reviewedCount pending change(s)."
                else -> ""
            }
            val pendingNotice = if (pendingCount > 0) {
                " $pendingCount change(s) still await review and stay listed under Latest changes on the Overview screen. If this text already covers them, call acknowledge_project_changes with this response's contentHash and reviewToken."
            } else ""
            val base = projectDocumentResult(
                nextMarkdown,
                result + reviewSuffix + pendingNotice,
            )
            val pendingChanges = overview?.items?.take(100)?.map(::redactPendingChange).orEmpty()
            val returnedToken = overview?.reviewToken
            val cursor = overview?.cursor
            val acknowledgeAction = if (pendingCount > 0 && returnedToken != null) {
                listOf(
                    IpekMcpNextAction(
                        "acknowledge_project_changes",
                        "Clear the $pendingCount pending change(s) once the document describes them.",
                        buildJsonObject {
                            // The acknowledge action carries the hash of the newly saved text, so
                            // it matches the revision a following get_project_document would
                            // report.
                            put("expectedRevision", sha256(nextMarkdown))
                            put("reviewToken", returnedToken)
                            put("confirmReview", true)
                        },
                    ),
                )
            } else emptyList()
            base.copy(
                nextActions = base.nextActions + acknowledgeAction,
                pendingChanges = pendingChanges,
                reviewToken = returnedToken,
                cursor = cursor,
            )
        }
    }
}
