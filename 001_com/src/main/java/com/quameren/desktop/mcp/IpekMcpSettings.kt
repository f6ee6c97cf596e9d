/*
 * Decides which managed permission group, if any, controls each MCP permission, and which
 * preference key holds each permission's own switch. It also builds the local MCP endpoint URL.
 * IpekMcpSettingsStore uses `group` to tell whether a permission is gated at all. It uses
 * `settingsKey()` only as a fallback while a group has no stored switch of its own. Both `when`
 * expressions are exhaustive with no else branch, so a new enum entry will not compile until it
 * has a mapping in each.
 */
package com.quameren.desktop.mcp

/**
 * A null group means the permission is not gated, and the store reports it as always enabled. Of
 * the gated permissions, DELETE_OR_OVERWRITE holds four, RUN_AND_AUTOMATE two, and PROJECT_DATA
 * and PUBLISH_DASHBOARDS one each.
 */
val IpekMcpPermission.group: IpekMcpPermissionGroup?
  get() = when (this) {
    IpekMcpPermission.WORKFLOW_AUTHORING -> null
    IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> IpekMcpPermissionGroup.DELETE_OR_OVERWRITE
    IpekMcpPermission.WORKFLOW_DELETION -> IpekMcpPermissionGroup.DELETE_OR_OVERWRITE
    IpekMcpPermission.WORKER_SOURCE_AUTHORING -> null
    IpekMcpPermission.WORKER_BUILD -> null
    IpekMcpPermission.WORKER_INSTALL -> null
    IpekMcpPermission.MARKETPLACE_INSTALL -> null
    IpekMcpPermission.WORKER_UNINSTALL -> IpekMcpPermissionGroup.DELETE_OR_OVERWRITE
    IpekMcpPermission.RUN_WORKFLOWS -> IpekMcpPermissionGroup.RUN_AND_AUTOMATE
    IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> null
    IpekMcpPermission.FILE_BINDING -> null
    IpekMcpPermission.PROJECT_FILE_IO -> null
    IpekMcpPermission.ARTIFACT_DOWNLOAD -> null
    IpekMcpPermission.PROJECT_DATASTORE_WRITE -> IpekMcpPermissionGroup.PROJECT_DATA
    IpekMcpPermission.UNATTENDED_AUTOMATION -> IpekMcpPermissionGroup.RUN_AND_AUTOMATE
    IpekMcpPermission.OPEN_CLOSE_PROJECTS -> null
    IpekMcpPermission.DASHBOARD_AUTHORING -> null
    IpekMcpPermission.DASHBOARD_BUILD -> null
    IpekMcpPermission.DASHBOARD_PUBLISHING -> IpekMcpPermissionGroup.PUBLISH_DASHBOARDS
    IpekMcpPermission.DASHBOARD_DELETION -> IpekMcpPermissionGroup.DELETE_OR_OVERWRITE
    IpekMcpPermission.PLAN_AUTHORING -> null
  }

fun mcpEndpoint(host: String, port: Int): String {
  // IPv6 literals need brackets inside a URL
  val bracketedHost = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
  return "http://$bracketedHost:$port/mcp"
}

/**
 * Changing one of these key strings leaves values saved under the old key unread. RUN_WORKFLOWS
 * maps to RUN_CONTROL_ENABLED, which sits outside the "mcp.permission." namespace the other keys
 * share.
 */
internal fun IpekMcpPermission.settingsKey(): String = when (this) {
  IpekMcpPermission.WORKFLOW_AUTHORING -> IpekMcpSettingsStore.Keys.WORKFLOW_AUTHORING_ENABLED
  IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> IpekMcpSettingsStore.Keys.DESTRUCTIVE_WORKFLOW_EDITS_ENABLED
  IpekMcpPermission.WORKFLOW_DELETION -> IpekMcpSettingsStore.Keys.WORKFLOW_DELETION_ENABLED
  IpekMcpPermission.WORKER_SOURCE_AUTHORING -> IpekMcpSettingsStore.Keys.WORKER_SOURCE_AUTHORING_ENABLED
  IpekMcpPermission.WORKER_BUILD -> IpekMcpSettingsStore.Keys.WORKER_BUILD_ENABLED
  IpekMcpPermission.WORKER_INSTALL -> IpekMcpSettingsStore.Keys.WORKER_INSTALL_ENABLED
  IpekMcpPermission.MARKETPLACE_INSTALL -> IpekMcpSettingsStore.Keys.MARKETPLACE_INSTALL_ENABLED
  IpekMcpPermission.WORKER_UNINSTALL -> IpekMcpSettingsStore.Keys.WORKER_UNINSTALL_ENABLED
  IpekMcpPermission.RUN_WORKFLOWS -> IpekMcpSettingsStore.Keys.RUN_CONTROL_ENABLED
  IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> IpekMcpSettingsStore.Keys.PIN_OUTPUT_ARTIFACTS_ENABLED
  IpekMcpPermission.FILE_BINDING -> IpekMcpSettingsStore.Keys.FILE_BINDING_ENABLED
  IpekMcpPermission.PROJECT_FILE_IO -> IpekMcpSettingsStore.Keys.PROJECT_FILE_IO_ENABLED
  IpekMcpPermission.ARTIFACT_DOWNLOAD -> IpekMcpSettingsStore.Keys.ARTIFACT_DOWNLOAD_ENABLED
  IpekMcpPermission.PROJECT_DATASTORE_WRITE -> IpekMcpSettingsStore.Keys.PROJECT_DATASTORE_WRITE_ENABLED
  IpekMcpPermission.UNATTENDED_AUTOMATION -> IpekMcpSettingsStore.Keys.UNATTENDED_AUTOMATION_ENABLED
  IpekMcpPermission.OPEN_CLOSE_PROJECTS -> IpekMcpSettingsStore.Keys.OPEN_CLOSE_PROJECTS_ENABLED
  IpekMcpPermission.DASHBOARD_AUTHORING -> IpekMcpSettingsStore.Keys.DASHBOARD_AUTHORING_ENABLED
  IpekMcpPermission.DASHBOARD_BUILD -> IpekMcpSettingsStore.Keys.DASHBOARD_BUILD_ENABLED
  IpekMcpPermission.DASHBOARD_PUBLISHING -> IpekMcpSettingsStore.Keys.DASHBOARD_PUBLISHING_ENABLED
  IpekMcpPermission.DASHBOARD_DELETION -> IpekMcpSettingsStore.Keys.DASHBOARD_DELETION_ENABLED
  IpekMcpPermission.PLAN_AUTHORING -> IpekMcpSettingsStore.Keys.PLAN_AUTHORING_ENABLED
}
