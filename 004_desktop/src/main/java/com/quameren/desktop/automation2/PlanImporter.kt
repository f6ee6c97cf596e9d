/*
 * Imports an automation plan into a project's Markdown document. readPlanFile reads a size-capped
 * UTF-8 file and parses it into a plan. previewPlan records the document's current revision and
 * whether the plan is already in it. applyPlan repeats that check under the same session and lock,
 * writes the document, and holds a checkpoint around the write. createProject makes a new project
 * and then runs preview and apply on it, so the preview's expectedRevision is what ties the two
 * steps together.
 */
package com.quameren.desktop.automation2

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.handoff.PlanValidator
import com.quameren.desktop.handoff.getStringList
import com.quameren.desktop.handoff.renderMarkdown
import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PlanImporter(
    private val projectRepository: ProjectRepository,
    private val agentService: ProjectSessionFactory,
    private val sessionRunner: ProjectPlanStore,
    private val toolClient: AgentCheckpointService
) {
    suspend fun readPlanFile(file: File): AutomationPlan = withContext(Dispatchers.IO) {
        if (!file.isFile) throw IllegalArgumentException("Choose an automation plan file.")
        // Reading at most one byte past the limit detects an oversized file without loading all of
        // it: a 131073-byte file yields 131073 bytes and is rejected, while a 131072-byte file
        // passes.
        val bytes = file.inputStream().use { input -> input.readNBytes(PLAN_BYTES + 1) }
        if (bytes.size > PLAN_BYTES) throw IllegalArgumentException("Plan file exceeds 128 KiB.")
        val text = try {
            // REPORT makes the decoder throw on malformed or unmappable bytes instead of silently
            // substituting replacement characters, and the catch below turns any such failure into
            // a user-facing IllegalArgumentException.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: Throwable) {
            throw IllegalArgumentException("Plan file must be UTF-8 text.")
        }
        PlanJson.parse(text)
    }

    suspend fun previewPlan(plan: AutomationPlan, projectId: String):
        AutomationPlanImportPreview = withContext(Dispatchers.IO) {
            val session = agentService.findSession(projectId)
                ?: throw IllegalArgumentException("That project is no longer available.")
            agentService.withSession(session) {
                sessionRunner.withLock {
                    // The revision and the marker check are both taken from this one read under
                    // the lock, so the preview describes a single consistent state of the
                    // document.
                    val current = fetchPlanMarkdown()
                    AutomationPlanImportPreview(
                        plan,
                        session.project,
                        PlanJson.revisionOf(current),
                        current.contains(planMarker(plan))
                    )
                }
            }
        }

    suspend fun applyPlan(preview: AutomationPlanImportPreview):
        AutomationPlanImportResult = withContext(Dispatchers.IO) {
            val plan = preview.plan
            // The preview comes back from the caller, so the plan is checked again here, and its
            // requirements must still digest to its id; a plan whose requirements changed after
            // parsing fails this check.
            if (!PlanJson.validate(plan.json).isValid || PlanJson.idOf(plan.json) != plan.planId)
                throw IllegalArgumentException("Invalid automation plan.")
            val session = agentService.findSession(preview.project.id)
                ?: throw IllegalArgumentException("That project is no longer available.")
            agentService.withSession(session) {
                sessionRunner.withLock {
                    val current = fetchPlanMarkdown()
                    // The marker test runs before the revision test, so applying a plan that is
                    // already present returns reused = true without writing, even if the document
                    // changed since the preview.
                    if (current.contains(planMarker(plan))) {
                        return@withLock AutomationPlanImportResult(
                            session.project,
                            reused = true
                        )
                    }
                    // This is an optimistic concurrency check: the document must still hash to the
                    // revision taken at preview time, or the write is refused rather than
                    // overwriting newer edits.
                    if (PlanJson.revisionOf(current) != preview.expectedRevision) {
                        throw IllegalArgumentException("The Project document changed after preview. Review the destination again and retry.")
                    }
                    // A blank document gets the full skeleton. Otherwise any trailing whitespace
                    // is trimmed and exactly one blank line separates the old text from the
                    // appended requirements section.
                    val document = if (current.isBlank()) {
                        buildDocument(plan)
                    } else {
                        buildString {
                            append(current.trimEnd())
                            append("\n\n")
                            append(ImportResultFormatter.formatDetails(plan))
                        }
                    }
                    // These arguments describe the pending patch to the checkpoint, and they
                    // include the previewed revision and the complete new Markdown.
                    val argumentsJson = buildJsonObject {
                        put("confirmPatch", true)
                        put("expectedRevision", preview.expectedRevision)
                        put("markdown", document)
                    }
                    val context = IpekActorContext(
                        surface = AgentControlChannel.UI,
                        projectId = session.project.id,
                        clientName = "Automation plan import"
                    )
                    // createCheckpoint can return null, and in that case there is nothing to
                    // discard in the finally block.
                    val checkpoint = toolClient.createCheckpoint(
                        "patch_project_document",
                        argumentsJson,
                        context
                    )
                    try {
                        savePlan(document)
                    } finally {
                        // The checkpoint is released even when the write fails or is cancelled.
                        withContext(NonCancellable) {
                            checkpoint?.let {
                                toolClient.discardUnchangedCheckpoint(it)
                            }
                        }
                    }
                    AutomationPlanImportResult(session.project, reused = false)
                }
            }
        }

    suspend fun createProject(
        plan: AutomationPlan,
        projectName: String,
        destinationPath: String
    ): AutomationPlanImportResult = withContext(Dispatchers.IO) {
        if (!PlanJson.validate(plan.json).isValid || PlanJson.idOf(plan.json) != plan.planId)
            throw IllegalArgumentException("Invalid automation plan.")
        // Names and paths are trimmed before creation, and getOrThrow raises the repository's
        // failure if creation did not succeed.
        val created = projectRepository.createProject(projectName.trim(), destinationPath.trim()).getOrThrow()
        try {
            // The preview is applied at once, so the expected revision is the one just read from
            // the newly created project.
            applyPlan(previewPlan(plan, created.id))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure is wrapped together with the created project, so the caller learns
            // that the project exists even though the import failed.
            throw AutomationPlanImportException(project = created, cause = error)
        }
    }

    /**
     * applyPlan and previewPlan search for this exact string in the document, so one planId always
     * maps to one marker and a repeat import is detected.
     */
    private fun planMarker(plan: AutomationPlan): String =
        "<!-- ipek-plan:${plan.planId} -->"

    private fun buildDocument(plan: AutomationPlan): String =
        buildString {
        appendLine("# Automation project")
        appendLine()
        appendLine("## Overview")
        appendLine()
        appendLine(
            "Imported automation requirements are ready to review with your AI. " +
                "Local implementation and a pilot are still needed."
        )
        appendLine()
        appendLine("## Open questions")
        appendLine()
        // Only the presence of questions is checked here; the questions themselves appear in the
        // details section appended below.
        if (ImportResultFormatter.list(plan.json, "questions").isEmpty()) {
            appendLine("None supplied. Confirm the plan against actual project capabilities.")
        } else {
            appendLine("Review the questions in the imported requirements below with your AI.")
        }
        appendLine()
        appendLine("## Details")
        appendLine()
        append(ImportResultFormatter.formatDetails(plan))
    }

    /**
     * The limit is 128 * 1024 = 131072 bytes, which matches the 128 KiB named in the error
     * message.
     */
    private companion object { const val PLAN_BYTES = 128 * 1024 }
}

/** The plan's requirements, which its id is the digest of. */
private val AutomationPlan.json: JsonObject get() = requirements

/** The plan's id: the sha-256 digest of its canonical requirements, as its file carries it. */
private val AutomationPlan.planId: String get() = sha256

/** Plan parsing and checks, done by [PlanValidator]. */
private object PlanJson {
    fun parse(text: String): AutomationPlan = PlanValidator.parse(text)

    fun validate(json: JsonElement) = PlanValidator.validate(json)

    fun idOf(json: JsonElement): String = PlanValidator.digest(json)

    /** The revision of a Project document: the sha-256 of its Markdown. */
    fun revisionOf(markdown: String): String =
        MessageDigest.getInstance("SHA-256").digest(markdown.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The Markdown a plan adds to the Project document. */
internal object ImportResultFormatter {
    /** The plan as the import dialog shows it: the same requirements section. */
    fun format(plan: AutomationPlan): String = formatDetails(plan)

    /** The requirements section, which carries the plan's `<!-- ipek-plan:... -->` marker. */
    fun formatDetails(plan: AutomationPlan): String = renderMarkdown(plan)

    /**
     * Returns the string list stored under key in the plan's requirements; buildDocument uses it
     * only to test whether it is empty.
     */
    fun list(json: JsonObject, key: String): List<String> = json.getStringList(key)
}
