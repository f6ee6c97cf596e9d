/*
 * Maps each MCP tool call, by tool name and JSON arguments, to the permissions it needs, and
 * checks them against the person's current switches. checkToolCall gets the list from
 * requiredPermissionsForCall, which starts from a per-tool base list and then adds extra
 * permissions when the arguments make a call destructive or point at user files. The object keeps
 * no mutable state, so calls may come in any order. The top-level helpers produce the wording used
 * to tell a person which switch to change: machine ids, capability labels and English lists.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/*
 * The shared, storage-agnostic vocabulary for human-facing permission wording.
 */

/** Where a person goes to change the permission switches. */
const val AGENT_PERMISSIONS_SETTINGS_PATH: String = "Settings › AI connection › What your AI may do"

/** The stable machine identifier for this permission as sent over MCP. */
fun IpekMcpPermission.mcpId(): String = name.lowercase()

/**
 * The human capability name. When the capability belongs to a group the
 * group's own label is returned — the same string the switch shows. Otherwise
 * the capability is named directly.
 */
fun IpekMcpPermission.settingsLabel(): String =
    group?.label ?: when (this) {
        // Reached only when the capability has no group; a grouped capability shows its group's
        // label instead, so editing a string here changes nothing for grouped entries.
        IpekMcpPermission.WORKFLOW_AUTHORING -> "Edit workflow structure"
        IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> "Apply destructive workflow edits"
        IpekMcpPermission.WORKFLOW_DELETION -> "Delete workflows"
        IpekMcpPermission.WORKER_SOURCE_AUTHORING -> "Edit worker source files"
        IpekMcpPermission.WORKER_BUILD -> "Build worker sources"
        IpekMcpPermission.WORKER_INSTALL -> "Install worker versions"
        IpekMcpPermission.MARKETPLACE_INSTALL -> "Download and add Marketplace items"
        IpekMcpPermission.WORKER_UNINSTALL -> "Remove installed workers"
        IpekMcpPermission.RUN_WORKFLOWS -> "Run and stop workflows"
        IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> "Pin output artifacts"
        IpekMcpPermission.FILE_BINDING -> "Bind project files into workflows"
        IpekMcpPermission.PROJECT_FILE_IO -> "Read and write project files"
        IpekMcpPermission.PROJECT_DATASTORE_WRITE -> "Change Project DB"
        IpekMcpPermission.ARTIFACT_DOWNLOAD -> "Download run artifacts (base64)"
        IpekMcpPermission.UNATTENDED_AUTOMATION -> "Manage unattended Automation"
        IpekMcpPermission.OPEN_CLOSE_PROJECTS -> "Open and close saved projects"
        IpekMcpPermission.DASHBOARD_AUTHORING -> "Create and edit dashboards"
        IpekMcpPermission.DASHBOARD_BUILD -> "Build and activate dashboards"
        IpekMcpPermission.DASHBOARD_PUBLISHING -> "Publish hosted dashboards"
        IpekMcpPermission.DASHBOARD_DELETION -> "Delete dashboards"
        IpekMcpPermission.PLAN_AUTHORING -> "Plan workflows"
    }

/** Quoted, comma-separated English list: "A", "B", and "C". */
fun List<String>.toQuotedHumanList(): String = map { "\"$it\"" }.toHumanList()

/**
 * Uses a serial comma from three items on: ["A","B","C"] gives "A, B, and C", ["A","B"] gives "A
 * and B", and an empty list gives an empty string.
 */
private fun List<String>.toHumanList(): String = when (size) {
    0 -> ""
    1 -> first()
    2 -> "${this[0]} and ${this[1]}"
    else -> "${dropLast(1).joinToString(", ")}, and ${last()}"
}

/**
 * Holds fixed tool-name sets and pure functions; a tool name that matches no branch needs no
 * permission at all.
 */
object IpekMcpPermissionPolicy {
    /**
     * Names in this set need only WORKFLOW_AUTHORING at base; the argument checks below can add
     * DESTRUCTIVE_WORKFLOW_EDITS or FILE_BINDING.
     */
    private val workflowAuthoringTools = setOf(
        "create_workflow",
        "update_workflow_metadata",
        "add_worker_to_workflow",
        "update_worker",
        "switch_worker_version",
        "migrate_workflows_to_version",
        "connect_workers",
        "bind_input_sources",
        "set_workflow_run_start",
        "update_worker_canvas_position",
        "update_canvas_item_position",
        "update_workflow_canvas_view",
        "apply_workflow_patch",
        "add_worker_from_template",
        "save_worker_template",
        "remove_canvas_item",
        "save_workflow_template",
        "apply_workflow_template",
        "publish_static_dashboard",
    )

    /**
     * Each of these tools needs both WORKFLOW_AUTHORING and DESTRUCTIVE_WORKFLOW_EDITS, because
     * baseRequiredPermissions returns both for them.
     */
    private val destructiveWorkflowEditTools = setOf(
        "remove_worker",
        "disconnect_workers",
        "clear_input_binding",
        "delete_worker_template",
        "delete_workflow_template",
    )

    private val workerSourceAuthoringTools = setOf(
        "create_worker_source",
        "write_worker_source_file",
        "patch_worker_source_file",
        "duplicate_worker",
    )

    private val marketplaceInstallTools = setOf("install_marketplace_worker", "add_marketplace_workflow")
    /**
     * These are values of an operation's "op" field inside apply_workflow_patch, not tool names; a
     * bind_input_sources op with removeSource and some update_route ops also count as destructive
     * in destructivePatchCall.
     */
    private val destructivePatchOperations = setOf(
        "remove_worker",
        "disconnect_workers",
        "clear_input_binding",
        "remove_control",
        "disconnect_control",
        "remove_exclusive_input_group",
    )

    /**
     * Listing tools are included, so even reading hosted destinations or releases needs
     * DASHBOARD_PUBLISHING.
     */
    private val hostedDashboardPublishingTools = setOf(
        "list_hosted_dashboard_destinations",
        "publish_dashboard_to_ipek",
        "list_hosted_dashboard_releases",
        "rollback_hosted_dashboard",
        "unpublish_hosted_dashboard",
    )

    /**
     * Returns a denial that names every missing gated permission, so the caller can point the
     * person at all of the switches involved at once.
     */
    fun checkToolCall(
        toolName: String,
        arguments: JsonObject,
        permissions: IpekMcpPermissions,
    ): IpekMcpPermissionDecision {
        // Permissions without a settings group are never gated.
        val required = requiredPermissionsForCall(toolName, arguments)
            .filter { it.group != null }
            .filterNot { permissions.isEnabled(it) }
        // Denies as soon as one gated permission is off: if a call needs WORKFLOW_AUTHORING and
        // FILE_BINDING and only FILE_BINDING is off, the decision lists just FILE_BINDING.
        if (required.isNotEmpty()) {
            return IpekMcpPermissionDecision(
                allowed = false,
                message = "Ipek MCP is not permitted to call $toolName from the current Settings configuration.",
                requiredPermissions = required,
            )
        }
        // Also reached when the call needs nothing, as with plan tools or unknown tool names.
        return IpekMcpPermissionDecision(allowed = true)
    }

    /**
     * Example: apply_workflow_patch with one "remove_worker" operation and no dryRun yields
     * [WORKFLOW_AUTHORING, DESTRUCTIVE_WORKFLOW_EDITS]; distinct() drops repeats when an extra
     * matches one already in the base list.
     */
    fun requiredPermissionsForCall(toolName: String, arguments: JsonObject = JsonObject(emptyMap())): List<IpekMcpPermission> =
        buildList {
            addAll(baseRequiredPermissions(toolName, arguments))
            // A patch that only adds state stays at the base permission; destructivePatchCall
            // decides whether the extra one is needed.
            if (toolName == "apply_workflow_patch" && destructivePatchCall(arguments)) {
                add(IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS)
            }
            // Unlike inside a patch, only the "mode" key is read here, and it must equal
            // "removeSource" exactly after trimming.
            if (toolName == "bind_input_sources" && arguments.stringArg("mode") == "removeSource") {
                add(IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS)
            }
            // Passing an existing template id means overwriting it; a blank id trims to null in
            // stringArg, so it counts as a new template.
            if (toolName == "save_workflow_template" && arguments.stringArg("existingTemplateId") != null) {
                add(IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS)
            }
            // Checked for every tool, but usesExternalUserPaths only looks at test_worker,
            // bind_input_sources and apply_workflow_patch.
            if (usesExternalUserPaths(toolName, arguments)) {
                add(IpekMcpPermission.FILE_BINDING)
            }
        }.distinct()

    /**
     * The first matching branch wins, so a name must not be added to two sets or only the earlier
     * branch will apply.
     */
    private fun baseRequiredPermissions(toolName: String, arguments: JsonObject): List<IpekMcpPermission> =
        when {
            toolName in workflowAuthoringTools -> listOf(IpekMcpPermission.WORKFLOW_AUTHORING)
            toolName in destructiveWorkflowEditTools -> listOf(
                IpekMcpPermission.WORKFLOW_AUTHORING,
                IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS,
            )
            toolName == "delete_workflow" -> listOf(IpekMcpPermission.WORKFLOW_AUTHORING, IpekMcpPermission.WORKFLOW_DELETION)
            toolName == "delete_worker_source" -> listOf(IpekMcpPermission.WORKER_SOURCE_AUTHORING, IpekMcpPermission.WORKER_UNINSTALL)
            toolName in workerSourceAuthoringTools -> listOf(IpekMcpPermission.WORKER_SOURCE_AUTHORING)
            toolName in marketplaceInstallTools -> listOf(IpekMcpPermission.MARKETPLACE_INSTALL)
            toolName == "build_worker" -> listOf(IpekMcpPermission.WORKER_BUILD)
            toolName == "install_worker_version" -> listOf(IpekMcpPermission.WORKER_INSTALL)
            toolName == "uninstall_worker_package" -> listOf(IpekMcpPermission.WORKER_UNINSTALL)
            toolName == "run_workflow" || toolName == "stop_run" || toolName == "retry_failed_items" ->
                listOf(IpekMcpPermission.RUN_WORKFLOWS)
            // Any saveFixtureAs key, even a JSON null, adds source authoring, because only the
            // key's presence is tested.
            toolName == "test_worker" -> buildList {
                add(IpekMcpPermission.RUN_WORKFLOWS)
                if (arguments["saveFixtureAs"] != null) add(IpekMcpPermission.WORKER_SOURCE_AUTHORING)
            }
            toolName == "stop_worker_test" -> listOf(IpekMcpPermission.RUN_WORKFLOWS)
            toolName == "delete_worker_fixture" -> listOf(IpekMcpPermission.WORKER_SOURCE_AUTHORING)
            toolName in setOf(
                "create_dashboard",
                "rename_dashboard",
                "create_dashboard_source",
                "write_dashboard_source",
                "patch_dashboard_source",
                "set_dashboard_declaration",
                "set_dashboard_dependencies",
            ) -> listOf(IpekMcpPermission.DASHBOARD_AUTHORING)
            toolName == "delete_dashboard" -> listOf(IpekMcpPermission.DASHBOARD_AUTHORING, IpekMcpPermission.DASHBOARD_DELETION)
            toolName == "build_dashboard_candidate" ||
                toolName == "prepare_dashboard_publication" ||
                toolName == "preview_dashboard_render" ||
                toolName == "preview_dashboard_data" ||
                toolName == "activate_dashboard_candidate" -> listOf(IpekMcpPermission.DASHBOARD_BUILD)
            toolName in hostedDashboardPublishingTools -> listOf(IpekMcpPermission.DASHBOARD_PUBLISHING)
            toolName == "patch_project_document" || toolName == "acknowledge_project_changes" ->
                listOf(IpekMcpPermission.WORKFLOW_AUTHORING)
            // A missing or unrecognised entryKind falls to the widest list of four permissions, so
            // a restore of unknown type needs every area it could touch.
            toolName == "restore_agent_checkpoint" -> when (arguments.stringArg("entryKind")) {
                "project_document" -> listOf(IpekMcpPermission.WORKFLOW_AUTHORING)
                "worker_source" -> listOf(IpekMcpPermission.WORKER_SOURCE_AUTHORING)
                "dashboard_source" -> listOf(IpekMcpPermission.DASHBOARD_AUTHORING)
                "workflow" -> listOf(IpekMcpPermission.WORKFLOW_AUTHORING, IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS)
                else -> listOf(
                    IpekMcpPermission.WORKFLOW_AUTHORING,
                    IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS,
                    IpekMcpPermission.WORKER_SOURCE_AUTHORING,
                    IpekMcpPermission.DASHBOARD_AUTHORING,
                )
            }
            toolName == "pin_output_artifact" || toolName == "unpin_output_artifact" ->
                listOf(IpekMcpPermission.PIN_OUTPUT_ARTIFACTS)
            toolName == "add_static_source_node" -> listOf(
                IpekMcpPermission.WORKFLOW_AUTHORING,
                IpekMcpPermission.FILE_BINDING,
            )
            toolName == "list_project_files" -> listOf(IpekMcpPermission.FILE_BINDING)
            toolName == "read_project_file" ||
                toolName == "write_project_file" ||
                toolName == "promote_output_artifact" ||
                toolName == "route_preview_decision" ||
                toolName == "route_get_decision" -> listOf(IpekMcpPermission.PROJECT_FILE_IO)
            toolName == "read_output_artifact_bytes" -> listOf(IpekMcpPermission.ARTIFACT_DOWNLOAD)
            // Datastore tools work out their own permissions from the arguments; the set they
            // return is turned into a list here.
            toolName in IpekMcpDatastoreTools.toolNames -> IpekMcpDatastoreTools.requiredPermissions(toolName, arguments).toList()
            toolName == "upsert_workflow_schedule" -> buildList {
                add(IpekMcpPermission.WORKFLOW_AUTHORING)
                // targetState is trimmed and upper-cased, so " active " also needs
                // UNATTENDED_AUTOMATION; a schedule saved in any other state needs only authoring.
                if (arguments.stringArg("targetState")?.uppercase() == "ACTIVE") add(IpekMcpPermission.UNATTENDED_AUTOMATION)
            }
            // Any state other than ACTIVE, including a missing one, needs only
            // UNATTENDED_AUTOMATION, so pausing does not require authoring rights.
            toolName == "set_workflow_automation_state" -> when (arguments.stringArg("targetState")?.uppercase()) {
                "ACTIVE" -> listOf(IpekMcpPermission.WORKFLOW_AUTHORING, IpekMcpPermission.UNATTENDED_AUTOMATION)
                else -> listOf(IpekMcpPermission.UNATTENDED_AUTOMATION)
            }
            toolName == "delete_workflow_schedule" ->
                listOf(IpekMcpPermission.WORKFLOW_AUTHORING, IpekMcpPermission.UNATTENDED_AUTOMATION)
            toolName == "set_device_automation_pause" ->
                listOf(IpekMcpPermission.UNATTENDED_AUTOMATION)
            toolName == "open_project" || toolName == "close_project" ->
                listOf(IpekMcpPermission.OPEN_CLOSE_PROJECTS)
            toolName == "debug_delete_project" -> listOf(IpekMcpPermission.WORKFLOW_DELETION)
            // Plan tools are named on purpose so that they need no permission; the result is the
            // same as the fallback below.
            toolName in IpekMcpPlanService.TOOL_NAMES ->
                emptyList()
            else -> emptyList()
        }

    // A non-dry-run patch is destructive when confirmed as such or when any operation removes or rewires existing state.
    private fun destructivePatchCall(arguments: JsonObject): Boolean {
        // A dry run is never destructive, even when confirmDestructive is also true, so that check
        // must come first.
        if (arguments.booleanArg("dryRun", false)) return false
        if (arguments.booleanArg("confirmDestructive", false)) return true
        // A missing or non-array "operations" becomes an empty list, and the patch then counts as
        // non-destructive.
        val operations = arguments["operations"]?.runCatching { jsonArray }?.getOrDefault(emptyList()) ?: emptyList()
        return operations.any { operationJson ->
            val operation = runCatching { operationJson.jsonObject }.getOrNull() ?: return@any false
            // Matched exactly and without trimming, unlike the stringArg values.
            val op = operation["op"].stringContent()
            // Beyond the fixed op names, bind_input_sources counts when bindingMode, or mode when
            // bindingMode is absent or blank, is removeSource; update_route counts when it
            // replaces all paths or removes at least one path id.
            op in destructivePatchOperations ||
                (op == "bind_input_sources" && (operation.stringArg("bindingMode") ?: operation.stringArg("mode")) == "removeSource") ||
                (
                    op == "update_route" &&
                        (operation.booleanArg("replaceAllPaths", false) || operation.hasNonEmptyArray("removedPathIds"))
                    )
        }
    }

    // Detects calls that reference user files or folders outside the project.
    private fun usesExternalUserPaths(toolName: String, arguments: JsonObject): Boolean =
        when (toolName) {
            "test_worker" -> arguments["inputs"]?.runCatching { jsonObject }?.getOrNull()?.values.orEmpty().any { valueJson ->
                val value = runCatching { valueJson.jsonObject }.getOrNull()
                // Only test inputs given as objects with a non-empty "files" or "folders" array
                // count; a plain string input never needs FILE_BINDING.
                value != null && (value.hasNonEmptyArray("files") || value.hasNonEmptyArray("folders"))
            }
            "bind_input_sources" -> arguments.hasNonEmptyArray("userFiles") || arguments.hasNonEmptyArray("userFolders")
            "apply_workflow_patch" -> {
                // Parsed the same way as in destructivePatchCall, so a malformed list of
                // operations is treated as empty here too.
                val operations = arguments["operations"]?.runCatching { jsonArray }?.getOrDefault(emptyList()) ?: emptyList()
                operations.any { operationJson ->
                    val operation = runCatching { operationJson.jsonObject }.getOrNull() ?: return@any false
                    // For routes, a source type of "project_path" or "projectpath" in any letter
                    // case, such as "Project_Path", needs FILE_BINDING.
                    when (operation["op"].stringContent()) {
                        "bind_input_sources" ->
                            operation.hasNonEmptyArray("userFiles") || operation.hasNonEmptyArray("userFolders")
                        "add_route", "update_route" -> operation["source"]?.runCatching { jsonObject }?.getOrNull()
                            ?.stringArg("type")?.lowercase()?.let { type ->
                                type == "project_path" || type == "projectpath"
                            } ?: false
                        else -> false
                    }
                }
            }
            else -> false
        }

    /**
     * A missing key, or a JSON null or non-boolean value, gives the fallback.
     */
    private fun JsonObject.booleanArg(key: String, fallback: Boolean): Boolean =
        this[key]?.jsonPrimitive?.booleanOrNull ?: fallback

    /**
     * Trims and treats blank as absent: " abc " becomes "abc", and "   " becomes null.
     */
    private fun JsonObject.stringArg(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A missing key, a non-array value or an empty array all give false.
     */
    private fun JsonObject.hasNonEmptyArray(key: String): Boolean =
        this[key]?.runCatching { jsonArray }?.getOrDefault(emptyList())?.isNotEmpty() == true

    /**
     * Unlike stringArg, this neither trims nor turns an empty string into null.
     */
    private fun JsonElement?.stringContent(): String? =
        this?.jsonPrimitive?.contentOrNull
}
