/*
 * Holds the fixed content that Ipek presents to an MCP client: the server instructions, the
 * ordered list of core tool names, two discovery tools (search and call) with their JSON Schemas,
 * the prompt definitions and the text each prompt expands to. The tool definitions are built
 * through the private schema helpers at the bottom, which emit plain JSON Schema objects.
 * categoryFor sorts any tool name into a lifecycle category through ordered substring rules, and
 * titleFor turns a snake_case name into a display title. promptText reads client-supplied prompt
 * arguments through argumentText and fills them into the matching template. Every value here is
 * either a val built once when the object initializes or a pure function, so no state carries over
 * between calls.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.dashboard.DashboardDocs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stateless singleton; all of its public vals are computed once, on first access to the object,
 * and then shared by every caller.
 */
internal object IpekMcpAgentGuide {
    /**
     * These names are also written out literally inside the instructions text and in the
     * descriptions of the discovery tools, so renaming either constant means editing that text as
     * well.
     */
    const val SearchToolsName = "search_ipek_tools"
    const val CallToolName = "call_ipek_tool"

    /**
     * trimIndent strips the indentation that all lines share, so the bullets keep their "- "
     * prefix at column zero. Blank lines between paragraphs do not affect the amount removed.
     */
    val instructions: String = """
        Ipek is a local-first desktop app that automates repetitive data work over files and APIs. A project holds workflows; a workflow connects workers (compiled Kotlin steps with typed ports) that run on this computer and save every output in an inspectable run folder. Before planning, building or answering how-to questions, call get_ipek_guide once with no arguments: it is Ipek's handbook for AI (concepts, planning with the user, examples, references). These instructions are only a summary.

        Always:
        - Reuse before building: check installed workers (list_worker_catalog) and the Marketplace (search_marketplace) for each step; create a worker only for a missing step.
        - Propose the plan before building: the workers (reuse, install or build), how they connect, what the Project DB keeps, the outputs, and the keys the user enters in Ipek. Build after the user agrees.
        - Keep state that must survive runs in the Project DB (tables owned by a worker's migrations), and plans, decisions and results in the Project document.
        - Test new workers with test_worker before wiring them in. Pilot on a subset before costly or large runs, and tell the user the expected calls and cost.
        - Make problems visible: decide what counts as a problem for each workflow and put it in the plan (an empty result can be normal). Workers fail or return partial success for those, log counts per stage, and never let a problem pass as success.
        - Never ask for or expose credential values; the user enters secrets in Ipek.
        - Changes need permissions the user enables in Ipek; a denied call names the setting.
        - Use the tools, not Ipek's internal files. Use search_ipek_tools for tools not in your list, and report_agent_feedback as soon as Ipek is confusing or missing something.
    """.trimIndent()

    /**
     * Character limit kept as a compile-time constant beside the instructions. Nothing in this
     * object truncates the instructions or checks them against it.
     */
    const val MaxInstructionsChars = 1900

    /**
     * The list order is the order in which core tools are listed. Categories are assigned
     * separately by categoryFor and do not follow this grouping.
     */
    val coreToolOrder: List<String> = listOf(
        "get_ipek_guide",
        "get_current_project",
        "get_dashboard_style_guide",
        "list_dashboards",
        "create_dashboard",
        "rename_dashboard",
        "get_dashboard_source",
        "get_dashboard_declaration",
        "create_dashboard_source",
        "write_dashboard_source",
        "patch_dashboard_source",
        "set_dashboard_declaration",
        "build_dashboard_candidate",
        "preview_dashboard_render",
        "activate_dashboard_candidate",
        "get_dashboard_build_status",
        "inspect_dashboard_publication",
        "prepare_dashboard_publication",
        "list_hosted_dashboard_destinations",
        "publish_dashboard_to_ipek",
        "list_hosted_dashboard_releases",
        "rollback_hosted_dashboard",
        "unpublish_hosted_dashboard",
        "get_automation_capabilities",
        "list_automations",
        "get_workflow_automation",
        "preview_workflow_schedule",
        "upsert_workflow_schedule",
        "set_workflow_automation_state",
        "list_projects",
        "open_project",
        "close_project",
        "get_project_document",
        "patch_project_document",
        "get_project_document_guide",
        "acknowledge_project_changes",
        "inspect_project_datastore",
        "query_project_datastore",
        "execute_project_datastore",
        "list_recordings",
        "get_recording",
        "list_agent_checkpoints",
        "get_agent_checkpoint",
        "set_agent_checkpoint_pinned",
        "restore_agent_checkpoint",
        "list_workflows",
        "get_workflow_design",
        "validate_workflow_design",
        "list_project_files",
        "read_project_file",
        "write_project_file",
        "list_worker_catalog",
        "get_worker_metadata",
        "search_marketplace",
        "get_marketplace_listing",
        "install_marketplace_worker",
        "add_marketplace_workflow",
        "create_workflow",
        "update_workflow_metadata",
        "apply_workflow_patch",
        "clear_input_binding",
        "list_worker_sources",
        "create_worker_source",
        "delete_worker_source",
        "get_worker_source",
        "read_worker_source_file",
        "write_worker_source_file",
        "patch_worker_source_file",
        "preview_worker_source_ui",
        "check_worker_build_environment",
        "get_worker_build_status",
        "list_worker_tasks",
        "get_worker_task",
        "build_worker",
        "diagnose_worker_build",
        "install_worker_version",
        "migrate_workflows_to_version",
        "test_worker",
        "read_installed_worker_code",
        "duplicate_worker",
        "get_worker_sdk_rules",
        "prepare_run",
        "list_workflow_runs",
        "get_workflow_run",
        "get_run_status",
        "get_live_workflow_logs",
        "get_run_logs_by_id",
        "get_worker_io_summary",
        "preview_output_artifact",
        "pin_output_artifact",
        "list_worker_debug_artifacts",
        "preview_worker_debug_artifact",
        "run_workflow",
        "stop_run",
        "retry_failed_items",
        "get_run_task",
        "wait_for_run_task",
        "diagnose_run_failure",
        "report_agent_feedback",
    )

    /**
     * Set copy of coreToolOrder for constant-time membership tests. If a name appeared twice in
     * the list, it would collapse to one entry here while keeping both positions in the list.
     */
    val coreToolNames: Set<String> = coreToolOrder.toSet()

    /**
     * Both definitions sit outside coreToolOrder. The search tool accepts an empty argument object
     * because its required list is empty. The call tool requires toolName and arguments but lets
     * arguments carry any keys, since their shape comes from the target tool's schema. The default
     * of 10, the maximum of 20 and the category list in the descriptions are text shown to
     * clients; this object does not enforce them. The four trailing positional booleans on the
     * call tool fill further IpekMcpToolDefinition parameters in declaration order, which the
     * search tool leaves at their defaults.
     */
    val discoveryTools: List<IpekMcpToolDefinition> = listOf(
        IpekMcpToolDefinition(
            name = SearchToolsName,
            description = "Find Ipek tools by goal, category, or exact name, including tools a client did not expose from its initial list. Broad results are names/descriptions only to protect the context budget; one narrow match includes its schema automatically.",
            title = "Search Advanced Ipek Tools",
            inputSchema = objectSchema(
                required = emptyList(),
                properties = mapOf(
                    "query" to stringSchema("Keywords, goal, operation, or known tool-name fragment. Blank lists advanced tools by lifecycle category."),
                    "category" to enumStringSchema(
                        "Optional lifecycle category. workflow also includes its routing and automation subcategories.",
                        listOf("project", "dashboard", "workflow", "routing", "worker", "run", "automation", "marketplace", "feedback", "context", "all"),
                    ),
                    "limit" to integerSchema("Maximum matches to return; default 10, maximum 20."),
                    "includeCore" to booleanSchema("For a blank catalogue browse, also include tools from the default list. Non-blank queries always search every callable tool."),
                    "includeSchemas" to booleanSchema("Include input schemas for every match. Prefer an exact-name query or a low limit; broad schema results can be large."),
                    "includeOutputSchemas" to booleanSchema("Also include each match's output schema. Off by default: results are self-describing JSON and the shared output schemas are large."),
                ),
            ),
            outputSchema = objectSchema(
                required = listOf("ok", "message", "tools"),
                properties = mapOf(
                    "ok" to booleanSchema("Whether discovery succeeded."),
                    "message" to stringSchema("Concise discovery summary."),
                    "tools" to arraySchema("Matching tool definitions."),
                    "schemasIncluded" to booleanSchema("Whether each result includes its inputSchema (and outputSchema when includeOutputSchemas=true)."),
                    "nextAction" to stringSchema("How to invoke a selected result."),
                ),
                additionalProperties = true,
            ),
        ),
        IpekMcpToolDefinition(
            name = CallToolName,
            description = "Invoke an Ipek tool found with search_ipek_tools. The target tool's normal permission checks, confirmations, validation, audit, and structured result still apply. Prefer directly listed tools when available.",
            title = "Call Advanced Ipek Tool",
            inputSchema = objectSchema(
                required = listOf("toolName", "arguments"),
                properties = mapOf(
                    "toolName" to stringSchema("Exact tool name returned by search_ipek_tools."),
                    "arguments" to objectSchema(
                        required = emptyList(),
                        description = "Arguments conforming to the discovered target inputSchema.",
                        additionalProperties = true,
                    ),
                ),
            ),
            outputSchema = objectSchema(required = emptyList(), additionalProperties = true),
            false,
            true,
            false,
            true,
        ),
    )

    /**
     * Each argument name declared here must equal the key that promptText reads with argumentText
     * for the same prompt id, for example "workflowId" or "existingPluginId". A mismatch would
     * make the value arrive silently as blank text. The required flags are only declared to
     * clients; promptText does not check them.
     */
    val prompts: List<IpekMcpPromptDefinition> = listOf(
        IpekMcpPromptDefinition(
            name = "review_recordings",
            title = "Review My Recordings",
            description = "Review optional recordings and update the Project document with context and open questions.",
            arguments = listOf(
                IpekMcpPromptArgument("notes", "Anything to add to what the recordings show."),
            ),
        ),
        IpekMcpPromptDefinition(
            name = "create_or_improve_dashboard",
            title = "Create Or Improve A Dashboard",
            description = "Author, validate, preview, and atomically activate a project dashboard over live Project DB.",
            arguments = listOf(
                IpekMcpPromptArgument("goal", "The operational questions and decisions the dashboard should support.", required = true),
                IpekMcpPromptArgument("dashboard", "Optional existing dashboard id/name or requested name for a new dashboard."),
                IpekMcpPromptArgument("reference", "Optional reference dashboard, layout, or visual direction."),
                IpekMcpPromptArgument("workflows", "Workflows or actions the dashboard may expose."),
            ),
        ),
        IpekMcpPromptDefinition(
            name = "build_department_workflow",
            title = "Build A Department Workflow",
            description = "Plan, build, validate, and optionally test a complete Ipek workflow from an operational goal.",
            arguments = listOf(
                IpekMcpPromptArgument("goal", "The department outcome and current manual process.", required = true),
                IpekMcpPromptArgument("inputs", "Known files, APIs, systems, or example data."),
                IpekMcpPromptArgument("outputs", "Required deliverables and acceptance criteria."),
            ),
        ),
        IpekMcpPromptDefinition(
            name = "debug_and_iterate_workflow",
            title = "Debug And Iterate A Workflow",
            description = "Diagnose a workflow or run, make focused fixes, and verify the result.",
            arguments = listOf(
                IpekMcpPromptArgument("workflowId", "Workflow ID when known."),
                IpekMcpPromptArgument("runId", "Failed or unexpected run ID when known."),
                IpekMcpPromptArgument("expectedOutcome", "What the workflow should produce.", required = true),
            ),
        ),
        IpekMcpPromptDefinition(
            name = "create_or_improve_worker",
            title = "Create Or Improve A Worker",
            description = "Implement, preview, build, diagnose, and install a deterministic Kotlin worker.",
            arguments = listOf(
                IpekMcpPromptArgument("workerGoal", "The exact transformation, API, or file operation required.", required = true),
                IpekMcpPromptArgument("inputsAndOutputs", "Expected ports, parameters, files, and examples."),
                IpekMcpPromptArgument("existingPluginId", "Installed worker to inspect or duplicate when relevant."),
            ),
        ),
    )

    /**
     * Splits on every underscore, maps the four listed tokens to fixed spellings and capitalizes
     * only the first character of every other token. For example, "get_worker_io_summary" becomes
     * "Get Worker IO Summary" and "search_ipek_tools" becomes "Search Ipek Tools". A double
     * underscore yields an empty part and therefore a double space, and an empty input returns an
     * empty string.
     */
    fun titleFor(input: String): String =
        input.split('_').joinToString(" ") { part ->
            when (part) {
                "id" -> "ID"
                "io" -> "IO"
                "sdk" -> "SDK"
                "ipek" -> "Ipek"
                else -> part.replaceFirstChar { it.uppercaseChar() }
            }
        }

    /**
     * Holds exactly the ten values that categoryFor can return. The "all" value in the search
     * tool's category enum is not a category that categoryFor assigns.
     */
    val CategoryOrder = listOf("project", "workflow", "worker", "run", "routing", "automation", "dashboard", "marketplace", "context", "feedback")

    /**
     * The first matching branch wins, so the order of the branches decides overlapping names.
     * "get_workflow_automation" becomes automation rather than workflow, "list_workflow_runs"
     * becomes run, "install_marketplace_worker" becomes marketplace, and
     * "build_dashboard_candidate" becomes dashboard rather than worker. All checks are plain
     * substring matches, so any name containing "run" anywhere is caught by the run branch.
     */
    fun categoryFor(toolName: String): String = when {
        // Membership in IpekMcpPlanService.TOOL_NAMES overrides every substring rule below. The
        // examples in these comments assume a name is not in that set.
        toolName in IpekMcpPlanService.TOOL_NAMES -> "project"
        // Without these two exact-name branches, both names would fall through to the final
        // default: "get_ipek_guide" matches no substring, and "retry_failed_items" contains none
        // of the run keywords.
        toolName == "get_ipek_guide" -> "context"
        toolName == "retry_failed_items" -> "run"
        // Checked before the run, automation and worker branches, so names such as
        // "list_agent_checkpoints" and "restore_agent_checkpoint" stay under project.
        toolName.contains("checkpoint") -> "project"
        // Names that start with "bind_" or contain "source_node" are classed as workflow before
        // the dashboard or worker substrings get a chance to match them.
        toolName.startsWith("bind_") || toolName.contains("source_node") -> "workflow"
        // Takes "preview_workflow_schedule" and "upsert_workflow_schedule" ahead of the later
        // workflow branch.
        toolName.contains("automation") || toolName.contains("schedule") -> "automation"
        // "control" is matched anywhere in the name, so a tool that merely mentions control is
        // also sorted into routing.
        toolName.startsWith("route_") || toolName.contains("control") -> "routing"
        toolName.contains("feedback") -> "feedback"
        toolName.contains("dashboard") -> "dashboard"
        toolName.contains("marketplace") -> "marketplace"
        // Catches "stop_run", "get_run_task", "pin_output_artifact" and
        // "list_worker_debug_artifacts". The last of these has "worker" in it, but the artifact
        // check comes first.
        toolName.contains("run") || toolName.contains("artifact") || toolName.contains("pin_") -> "run"
        // "build" also matches "check_worker_build_environment" here. It does not match
        // "clear_input_binding", which reaches the workflow branch through "binding".
        toolName.contains("worker") || toolName.contains("build") -> "worker"
        toolName.contains("workflow") || toolName.contains("template") ||
            toolName.contains("canvas") || toolName.contains("binding") -> "workflow"
        // "file" catches "list_project_files" and "read_project_file". Names matching no rule at
        // all, such as "list_recordings" and "get_recording", fall to context.
        toolName.contains("project") || toolName.contains("file") -> "project"
        else -> "context"
    }

    /**
     * Returns null for any prompt id not handled below. Each branch builds its text by
     * interpolating argument values into a raw string and then calling trimIndent. Optional
     * arguments get fallback sentences through ifBlank. Required ones such as goal or
     * expectedOutcome are inserted as-is, so a missing value shows up as empty text after the
     * label. As an example, notes "focus on invoices" gives "...open Ipek project. Also: focus on
     * invoices", while blank notes add nothing.
     */
    fun promptText(promptId: String, arguments: JsonObject): String? = when (promptId) {
        "review_recordings" -> """
                Review relevant recordings in my open Ipek project.${arguments.argumentText("notes").let { if (it.isBlank()) "" else " Also: $it" }}
                Read get_ipek_guide and get_project_document_guide, then the existing Project document. Use list_recordings and get_recording to inspect relevant evidence, paging through all relevant moments. Inspect current workflows and dashboards as needed, discuss unclear requirements with me, and update useful context and open questions with revision-checked document patches. Link recording references. Do not build or run anything just because it appears in a recording.
            """.trimIndent()

        "create_or_improve_dashboard" -> {
            // The whole raw string below is interpolated first and trimmed afterwards. Because of
            // that, the lines coming from DashboardDocs.overviewText count toward the common
            // indent that trimIndent removes. If their indentation is shallower, the template's
            // own lines keep some leading spaces.
            val goal = arguments.argumentText("goal")
            // A blank value becomes guidance telling the model to choose or create a dashboard, so
            // the "Intended dashboard:" line is never empty.
            val intendedDashboard = arguments.argumentText("dashboard")
                .ifBlank { "List dashboards. Improve one of the project's own dashboards when the goal is about it; otherwise create a new named dashboard. Run health (run-health) is built into Ipek and can't be changed." }
            val reference = arguments.argumentText("reference")
                .ifBlank { "Use Ipek's visual foundation and choose a clear, information-dense composition." }
            val workflows = arguments.argumentText("workflows")
                .ifBlank { "Inspect the project; declare only actions genuinely useful to the user." }
            """
                Create or improve the current Ipek project's dashboard for: $goal
                Intended dashboard: $intendedDashboard
                Reference or visual direction: $reference
                ${DashboardDocs.overviewText}
                Workflows/actions to consider: $workflows

                Call list_dashboards first; choose one of the project's own dashboards or create a new named one (never run-health), then pass its dashboardId through every lifecycle tool. Show when the data was last updated and whether the latest run behind it succeeded, so stale or failed data is visible. Inspect Project DB, workflows, run history, and Automations. Read get_dashboard_style_guide (sections guide and view) before editing, and prefer the typed DataContext operational helpers (recentRuns, automations) for runs and schedules. Keep data() deterministic and read-only. Explicit user-initiated actions may use bounded, brokered HTTPS requests, including model-provider APIs; prefer a materializing worker/workflow for long-running, costly, reusable, scheduled, multi-step, retryable, or auditable work, but do not insist on one when a direct action can safely express and surface the requested result. Follow the source -> declaration (model "data") -> candidate build -> executed preview of each page -> exact-hash activation lifecycle; never shell-edit `.ipek/dashboard`, `.ipek/dashboards`, or temporary build directories. Preserve the last good active dashboard on failure, report exact lifecycle diagnostics instead of bypassing it, and verify dense charts use deliberate sparse labels or accessible tabular detail rather than printing every point below the chart.
            """.trimIndent()
        }

        "build_department_workflow" -> {
            // Only inputs and outputs get fallback sentences. A blank goal leaves "end to end: "
            // with nothing after it.
            val goal = arguments.argumentText("goal")
            // The fallback texts ask the model to discover inputs from the project and to infer
            // outputs with stated assumptions.
            val inputs = arguments.argumentText("inputs").ifBlank { "Discover them from the open project and ask only when truly blocked." }
            val outputs = arguments.argumentText("outputs").ifBlank { "Infer a practical, inspectable output and state your assumptions." }
            """
                Use Ipek to accomplish this department goal end to end: $goal
                Known inputs and systems: $inputs
                Required outputs and acceptance criteria: $outputs

                Read get_ipek_guide (the map, then topic planning) first. Inspect the project, reuse suitable installed or Marketplace workers, and create deterministic workers only for missing capabilities. Propose the plan (workers to reuse, install or build; how they connect; Project DB state; outputs; keys I must enter in Ipek; expected cost; what is normal for each workflow, what counts as a bad run, and how the workers report it) and wait for my agreement before building. Test new workers with test_worker, then build the graph with atomic patches, validate it, prepare a run, resolve all actionable issues, and run when permission is enabled. Diagnose and iterate until the workflow and its outputs satisfy the goal. Keep the user informed of credentials or business decisions that require them.
            """.trimIndent()
        }

        "debug_and_iterate_workflow" -> """
                Diagnose and improve the Ipek workflow${arguments.argumentText("workflowId").let { if (it.isBlank()) "" else " $it" }}${arguments.argumentText("runId").let { if (it.isBlank()) "" else ", run $it" }}.
                Expected outcome: ${arguments.argumentText("expectedOutcome")}

                If you haven't yet, read get_ipek_guide topic runs. Inspect explicit workflow/run state, validation, logs, worker IO, and bounded artifact previews. Identify the earliest failing layer, make the smallest revision-checked fix, prepare and rerun when allowed, and repeat until the expected outcome is verified. A run that succeeded can still be wrong: check the counts in the logs and outputs against what is expected. Do not replace deterministic app behavior with unsupported assumptions.
            """.trimIndent()

        "create_or_improve_worker" -> """
                Create or improve an Ipek worker for: ${arguments.argumentText("workerGoal")}
                Inputs, outputs, parameters, and examples: ${arguments.argumentText("inputsAndOutputs").ifBlank { "Infer a minimal typed contract and verify it against the surrounding workflow." }}
                Existing plugin to inspect or duplicate: ${arguments.argumentText("existingPluginId").ifBlank { "none specified" }}

                Read get_ipek_guide topic workers and get_worker_sdk_rules section="authoring" first. Reuse or duplicate existing code when appropriate; otherwise create a focused deterministic Kotlin worker. Make failures actionable on their first run: log and return the failing operation and safe cause; for HTTP failures preserve status and provider error details without credentials or unnecessary payloads. Make problems visible: throw on errors and rejected keys, return PartialSuccess when results are usable but look wrong by the plan's definition, treat what the plan calls normal (such as no new items) as success, and log one summary line of counts per stage (topic workers, "Make problems visible"). Use hash-checked source edits, preview its UI/schema and safety findings, build it, diagnose compiler failures, install the successful version, test it with test_worker, add it to the workflow, and validate the resulting graph.
            """.trimIndent()

        else -> null
    }

    /**
     * Only a JsonPrimitive value counts as text. A missing key, an object or an array all yield an
     * empty string, and surrounding whitespace is trimmed, so "  wf1 " reads as "wf1". This is
     * what lets the isBlank and ifBlank checks in promptText treat absent and whitespace-only
     * arguments the same way.
     */
    private fun JsonObject.argumentText(name: String): String =
        (this[name] as? JsonPrimitive)?.content?.trim().orEmpty()

    /**
     * For example, the call tool's output schema produces
     * {"type":"object","properties":{},"additionalProperties":false} before that flag is
     * overridden to true. additionalProperties defaults to false, so every object schema built
     * here rejects undeclared keys unless a caller opts in.
     */
    private fun objectSchema(
        required: List<String> = emptyList(),
        properties: Map<String, JsonObject> = emptyMap(),
        description: String? = null,
        additionalProperties: Boolean = false,
    ): JsonObject = buildJsonObject {
        put("type", "object")
        // The description is added only when one is given; top-level tool schemas pass none.
        description?.let { put("description", it) }
        // "properties" is always written, even as an empty object, so every object schema has the
        // key.
        put("properties", JsonObject(properties))
        // An empty required list omits the key entirely rather than writing an empty array.
        if (required.isNotEmpty()) put("required", JsonArray(required.map(::JsonPrimitive)))
        // Always written explicitly, so the emitted schema states its policy on unknown keys
        // instead of leaving it to the JSON Schema default, which allows them.
        put("additionalProperties", additionalProperties)
    }

    private fun stringSchema(description: String): JsonObject = typedSchema("string", description)

    /**
     * Same shape as typedSchema for "string", plus an enum array listing the allowed values in the
     * given order.
     */
    private fun enumStringSchema(description: String, values: List<String>): JsonObject = buildJsonObject {
        put("type", "string")
        put("description", description)
        put("enum", JsonArray(values.map(::JsonPrimitive)))
    }

    private fun integerSchema(description: String): JsonObject = typedSchema("integer", description)

    private fun booleanSchema(description: String): JsonObject = typedSchema("boolean", description)

    private fun arraySchema(description: String): JsonObject = typedSchema("array", description)

    /**
     * Shared by the string, integer, boolean and array helpers. It emits only "type" and
     * "description", so the array schema declares no item type and constrains its elements in no
     * way.
     */
    private fun typedSchema(type: String, description: String): JsonObject = buildJsonObject {
        put("type", type)
        put("description", description)
    }
}
