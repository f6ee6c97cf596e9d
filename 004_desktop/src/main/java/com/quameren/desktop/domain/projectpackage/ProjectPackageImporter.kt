/*
 * Imports a project package archive into the project open in the editor controller.
 * applyMergeImport refuses to run while a sandbox preview is active and reloads the archive when
 * the cached import is for another project or file. It then runs the naming step and the database
 * import inside one undo checkpoint, and refreshes the editor afterwards. The naming step asks the
 * user to name each resource the plan will not import directly, and can rewrite the plan's
 * configuration and loop references. Configuration merging only adds keys the workflow lacks. Plan
 * import either replaces the plan document or appends a section to it, wrapped in an Agent Control
 * checkpoint when a channel is available.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.agentcontrol.ActorKind
import com.quameren.desktop.agentcontrol.AgentControlSession
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.agentcontrol.IpekAgentCheckpointManifest
import com.quameren.desktop.data.marketplace.projects.ProjectPackageArchive
import com.quameren.desktop.domain.models.builder.Workflow
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Keeps no state of its own. It reads and writes the open project, the cached import, the message
 * and the plan through the controller.
 */
internal class ProjectPackageImporter(private val controller: EditorController) {

    // ===== Combine existing project with package =====

    /**
     * Apply a merge-import request. The entire import is wrapped in a single undo checkpoint.
     */
    suspend fun applyMergeImport(request: ProjectMergeImportRequest) {
        // Returns before any change, so a running preview never sees a half-imported project.
        if (controller.preview != null) {
            controller.message = "Stop the sandbox preview before importing a project package"
            return
        }
        // The cached archive is reused only when it matches both the open project id and the
        // request's absolute path. Otherwise importPackage reloads it. The project!! call throws
        // if no project is open.
        val payload = controller.packageImport
        if (payload == null
            || payload.importContext.project.id != controller.project!!.id
            || payload.file.absolutePath != request.file.absolutePath
        ) {
            controller.importPackage(request.file)
        }
        // If reloading left no archive, the import ends quietly without a message.
        val archive = controller.packageImport ?: return
        val file = request.file
        val context = archive.importContext
        val plan = archive.plan
        val checklist = ChecklistBuilder(semanticSummary = "Imported ${file.name}")

        // Both steps share one checkpoint, so a single undo reverts them together. A cancel thrown
        // by the naming step aborts inside it.
        controller.openUndoCheckpoint("Import project package") {
            importNamedPart(archive, context, request.file.name, plan)
            importIntoDatabase(archive, context, getAgentControlSession(), checklist, plan)
        }
        // The refreshes run only after the checkpoint block returns, so a thrown cancel skips them
        // and the success message.
        controller.refresh()
        controller.refreshStructure()
        controller.message = "Imported ${file.name} into ${controller.project!!.name}"
    }

    /** Loads the session's workflows, or an empty list when there is no workflow repository. */
    internal fun workflowsLoader(): suspend () -> List<Workflow> = {
        getAgentControlSession().workflowRepository?.workflows()?.first() ?: emptyList()
    }

    // ===== Name-each-part step =====

    /** Prompt for a name on each resource the user hasn't already asked to create a fresh copy of. */
    private suspend fun importNamedPart(
        archive: ProjectPackageArchive,
        context: ImportContext,
        fileName: String,
        plan: ImportPlan,
    ) {
        // Only resources whose import flag is false are offered for naming. For example, a
        // configuration with importConfiguration false plus two schedules with importTriggers
        // false gives three parts.
        val parts = buildList {
            if (!plan.importConfiguration) {
                plan.configuration?.let { add(getAgentControlConfig(it, "Configuration", ResourceKind.CONFIGURATION)) }
            }
            if (!plan.importLoop) {
                plan.loop?.let { add(getAgentControlConfig(it, "Loop", ResourceKind.LOOP)) }
            }
            if (!plan.importTriggers) addAll(plan.schedules.map { schedule ->
                val name = "Scheduled prompt"
                getAgentControlConfig(raw = schedule, prefix = "${plan.scheduleNamePrefix}$name", kind = ResourceKind.TRIGGER)
            })
        }
        // With nothing to name, no dialog appears and the plan is left unchanged.
        if (parts.isEmpty()) return

        // A null result means the user dismissed the rename dialog. Throwing here cancels the
        // whole import.
        val renamed = controller.onImportRenameResources(fileName, plan.resourcePrefix, parts)
            ?: throw AgentControlException("Opportunity import cancelled")
        // associate keeps the last target if two entries share an original.
        val byOriginal = renamed.associate { it.original to it.target }

        // References are rewritten only when context.prefix is false, so the prefix flag passed
        // below is always false.
        if (!context.prefix) {
            // The lookup key is rebuilt with the same arguments used in buildList. Without a
            // rename, the plan's own name is used. Either way it is trimmed and lowercased, so "
            // Main " becomes "main".
            val usedConfig = (byOriginal[plan.configuration?.let { getAgentControlConfig(it, "Configuration", ResourceKind.CONFIGURATION) }]
                ?: plan.configuration?.name)?.trim()?.lowercase()
            val usedLoop = (byOriginal[plan.loop?.let { getAgentControlConfig(it, "Loop", ResourceKind.LOOP) }]
                ?: plan.loop?.name)?.trim()?.lowercase()
            plan.configuration = plan.configuration?.let {
                // If there is neither a rename nor a name, the resource id is used.
                renameConfigurationReferences(it, usedConfig ?: it.id, context.prefix, isConfiguration = true)
            }
            plan.loop = plan.loop?.let {
                renameConfigurationReferences(it, usedLoop ?: it.id, context.prefix, isConfiguration = false)
            }
        }
    }

    /** Add missing top-level keys without overwriting anything present, and reference any new sub-workflows with an Agent Control node. */
    private suspend fun importConfigurationIntoWorkflows(runtime: AgentControlSession, plan: ImportPlan, context: ImportContext, checklist: ChecklistBuilder) {
        // A missing repository or a missing configuration workflow throws before the
        // merged-configuration check.
        val repository = runtime.workflowRepository ?: throw AgentControlException("No app session")
        val workflow = repository.workflows().first().firstOrNull { it.id == context.project.configurationId }
            ?: throw AgentControlException("Configuration no longer exists")
        val raw = plan.mergedConfiguration ?: return
        val builder = ensureVanillaConfiguration(workflow).toBuilder()
        var added = 0
        val subworkflowRefs = mutableSetOf<String>()
        // Keys already in the builder are skipped, so existing values are never overwritten. Each
        // added key also gets its section node.
        raw.forEach { (key, value) ->
            if (key in builder.variables) return@forEach
            builder.jsonVariable("{${key}}", key, value)
                .addNode(absoluteNodeNeededForSection(key))
            added++
        }
        subworkflowRefs.forEach { targetId ->
            builder.addNode(
                RecipeNode.builder("import_subflow__$targetId")
                    .title("Student-Created Subworkflow: $targetId")
                    .type(NodeType.INVOKE_SUBWORKFLOW)
                    .param(TARGET_WORKFLOW_ID, targetId)
                    .param(INHERIT_ALL_VARIABLES, true),
            )
            added++
        }
        // The count covers added keys plus any subworkflow nodes.
        checklist.valueCount = added
        // Saving goes through the impact registry with the FEATURE_IMPORT source.
        repository.save(runtime.impactRegistry.putWorkflow(builder.build(), ImpactSource.FEATURE_IMPORT))
    }

    /** Write the package's plan body into the project plan document. */
    private suspend fun importPlanIntoDocument(runtime: AgentControlSession, plan: ImportPlan, context: ImportContext, checklist: ChecklistBuilder) {
        val body = plan.planBody
        // A null or blank body leaves the plan document untouched.
        if (body.isNullOrBlank()) return
        // The local time, to the minute, is stamped into the footer or the section heading.
        val importedOn = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        val sourceName = context.file.name
        val notes = plan.planNotes
        controller.editPlan { editor ->
            if (!context.appendToExistingPlan) {
                // Replace mode overwrites the whole plan. The notes follow the footer after a
                // blank line.
                editor.writeMarkdown("${body.trimEnd()}\n\n---\n_Imported from $sourceName on $importedOn._${if (notes.isNotEmpty()) "\n\n" + notes.trim() else ""}\n")
                return@editPlan
            }
            // Append mode keeps the existing text, trims its trailing whitespace, and adds a
            // level-two section. The body gets demoteHeadings with level 3 so it nests under that
            // section.
            val existing = editor.readMarkdown()
            val markdown = buildString {
                if (existing.isNotBlank()) append(existing.trimEnd()).append("\n\n")
                append("## Imported from $sourceName ($importedOn)\n\n")
                append(demoteHeadings(body.trim(), 3))
                if (notes.isNotEmpty()) append("\n\n").append(notes.trim())
                append('\n')
            }
            // Patch through Agent Control first so the change gets a checkpoint.
            val checkpoint: IpekAgentCheckpointManifest? = getAgentControlChannel()?.let { channel ->
                runCatching {
                    channel.callTool(
                        "patch_project_document",
                        buildJsonObject {
                            put("confirmPatch", true)
                            put("markdown", markdown)
                        },
                        IpekActorContext(ActorKind.UI, context.project.id, reason = "Project package import"),
                    )
                }.getOrNull()
            }
            try {
                editor.writeMarkdown(markdown)
                // The flag is set only when the write returns without throwing.
                context.planUpdated = true
            } finally {
                // NonCancellable lets the checkpoint complete even if the coroutine was cancelled
                // mid-write. runCatching swallows any failure to complete it.
                withContext(NonCancellable) {
                    checkpoint?.let { manifest ->
                        runCatching { getAgentControlChannel()?.completeCheckpoint(manifest) }
                    }
                }
            }
        }
    }

    // ===== Shared =====

    private fun absoluteNodeNeededForSection(key: String): RecipeNode = nodeNeededForSection(key)
}
