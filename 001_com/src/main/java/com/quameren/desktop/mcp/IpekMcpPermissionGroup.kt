package com.quameren.desktop.mcp

/**
 * The human-facing permission areas shown at Settings → AI connection → What
 * your AI may do.
 *
 * Each group names one [representative] capability that stands for the whole group.
 */
enum class IpekMcpPermissionGroup(
    /** Storage key of the group's switch. */
    val settingsKey: String,
    /** Stable lowercase identifier reported in usage analytics; never localized. */
    val analyticsId: String,
    /** What the permission answers: one sentence a person could answer yes or no to. */
    val label: String,
    /** What turning it on lets your AI do on its own, without asking first. */
    val description: String,
    /** The single capability that stands for this group. */
    val representative: IpekMcpPermission,
    /** First-run default of the group's switch. */
    val enabledByDefault: Boolean,
) {
    /**
     * Any capability whose group is set is named by that group's label in settingsLabel, so
     * editing a label here also renames that capability wherever settingsLabel is used.
     */
    RUN_AND_AUTOMATE(
        settingsKey = "mcp.permission.group.runAndAutomate.enabled",
        analyticsId = "run_and_automate",
        label = "Run workflows and schedule Automations",
        description = "Start, stop and retry workflow runs and test workers, which call the services your workers use with " +
            "your credentials; turn Automations on, change their timing, pause or resume them.",
        representative = IpekMcpPermission.RUN_WORKFLOWS,
        enabledByDefault = true,
    ),
    /**
     * This label matches the direct name given to PROJECT_DATASTORE_WRITE, so that capability
     * reads the same whether or not its group is set.
     */
    PROJECT_DATA(
        settingsKey = "mcp.permission.group.projectData.enabled",
        analyticsId = "project_data",
        label = "Change Project DB",
        description = "Insert, update and delete rows in this project's shared data. Reading and querying it are " +
            "always allowed; schema changes and destructive operations still need a reviewed preview and take a " +
            "recovery snapshot first.",
        representative = IpekMcpPermission.PROJECT_DATASTORE_WRITE,
        enabledByDefault = true,
    ),
    /**
     * This is the only group whose switch starts off on first run; every other group starts on.
     */
    DELETE_OR_OVERWRITE(
        settingsKey = "mcp.permission.group.deleteOrOverwrite.enabled",
        analyticsId = "delete_or_overwrite",
        label = "Delete or overwrite work",
        description = "Delete workflows (their Automations with them); remove workers, connections, input bindings or route " +
            "paths from a workflow; overwrite or delete templates; uninstall workers or delete their source code; " +
            "delete dashboards; roll a workflow back to an earlier checkpoint.",
        representative = IpekMcpPermission.WORKFLOW_DELETION,
        enabledByDefault = false,
    ),
    PUBLISH_DASHBOARDS(
        settingsKey = "mcp.permission.group.publishDashboards.enabled",
        analyticsId = "publish_dashboards",
        label = "Publish dashboards online",
        description = "Use your signed-in Ipek publisher to upload, publish, roll back or unpublish a dashboard on the web. " +
            "Your publisher credentials are never shared with your AI.",
        representative = IpekMcpPermission.DASHBOARD_PUBLISHING,
        enabledByDefault = true,
    ),
}
