/*
 * Holds one on/off flag per IpekMcpPermission and converts between the enum and those flags.
 * isEnabled reads a flag, and withPermission returns a changed copy. Both use exhaustive when
 * expressions that pair each of the 21 constants with its own field. The companion builds starting
 * sets: none() has every flag false, and default() and allEnabled() fold over the enum entries
 * from that all-false base, calling withPermission once per constant. Instances are immutable, so
 * changing a permission means replacing the held value with the returned copy.
 */
package com.quameren.desktop.mcp

/**
 * As a data class, two instances with the same flags compare equal. The first ten flags have no
 * default and must be passed explicitly. The last eleven fall back to false, so a direct
 * construction leaves them off unless they are named.
 */
data class IpekMcpPermissions(
    val workflowAuthoring: Boolean,
    val destructiveWorkflowEdits: Boolean,
    val workflowDeletion: Boolean,
    val workerSourceAuthoring: Boolean,
    val workerBuild: Boolean,
    val workerInstall: Boolean,
    val marketplaceInstall: Boolean,
    val workerUninstall: Boolean,
    val runWorkflows: Boolean,
    val pinOutputArtifacts: Boolean,
    val fileBinding: Boolean = false,
    val projectFileIo: Boolean = false,
    val artifactDownload: Boolean = false,
    val projectDatastoreWrite: Boolean = false,
    val unattendedAutomation: Boolean = false,
    val openCloseProjects: Boolean = false,
    val dashboardAuthoring: Boolean = false,
    val dashboardBuild: Boolean = false,
    val dashboardPublishing: Boolean = false,
    val dashboardDeletion: Boolean = false,
    val planAuthoring: Boolean = false
) {
    /**
     * The when is an expression over the enum with no else branch. A new IpekMcpPermission
     * constant will therefore not compile until it gets a field and a branch here and in
     * withPermission.
     */
    fun isEnabled(permission: IpekMcpPermission): Boolean {
        return when (permission) {
            IpekMcpPermission.WORKFLOW_AUTHORING -> workflowAuthoring
            IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> destructiveWorkflowEdits
            IpekMcpPermission.WORKFLOW_DELETION -> workflowDeletion
            IpekMcpPermission.WORKER_SOURCE_AUTHORING -> workerSourceAuthoring
            IpekMcpPermission.WORKER_BUILD -> workerBuild
            IpekMcpPermission.WORKER_INSTALL -> workerInstall
            IpekMcpPermission.MARKETPLACE_INSTALL -> marketplaceInstall
            IpekMcpPermission.WORKER_UNINSTALL -> workerUninstall
            IpekMcpPermission.RUN_WORKFLOWS -> runWorkflows
            IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> pinOutputArtifacts
            IpekMcpPermission.FILE_BINDING -> fileBinding
            IpekMcpPermission.PROJECT_FILE_IO -> projectFileIo
            IpekMcpPermission.ARTIFACT_DOWNLOAD -> artifactDownload
            IpekMcpPermission.PROJECT_DATASTORE_WRITE -> projectDatastoreWrite
            IpekMcpPermission.UNATTENDED_AUTOMATION -> unattendedAutomation
            IpekMcpPermission.OPEN_CLOSE_PROJECTS -> openCloseProjects
            IpekMcpPermission.DASHBOARD_AUTHORING -> dashboardAuthoring
            IpekMcpPermission.DASHBOARD_BUILD -> dashboardBuild
            IpekMcpPermission.DASHBOARD_PUBLISHING -> dashboardPublishing
            IpekMcpPermission.DASHBOARD_DELETION -> dashboardDeletion
            IpekMcpPermission.PLAN_AUTHORING -> planAuthoring
        }
    }

    /**
     * Builds the result with copy, changing only the field mapped to the given constant; the
     * receiver itself is never modified. Setting a flag to the value it already has still returns
     * a separate instance, and that instance is equal to the receiver.
     */
    fun withPermission(permission: IpekMcpPermission, enabled: Boolean): IpekMcpPermissions {
        return when (permission) {
            IpekMcpPermission.WORKFLOW_AUTHORING -> copy(workflowAuthoring = enabled)
            IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> copy(destructiveWorkflowEdits = enabled)
            IpekMcpPermission.WORKFLOW_DELETION -> copy(workflowDeletion = enabled)
            IpekMcpPermission.WORKER_SOURCE_AUTHORING -> copy(workerSourceAuthoring = enabled)
            IpekMcpPermission.WORKER_BUILD -> copy(workerBuild = enabled)
            IpekMcpPermission.WORKER_INSTALL -> copy(workerInstall = enabled)
            IpekMcpPermission.MARKETPLACE_INSTALL -> copy(marketplaceInstall = enabled)
            IpekMcpPermission.WORKER_UNINSTALL -> copy(workerUninstall = enabled)
            IpekMcpPermission.RUN_WORKFLOWS -> copy(runWorkflows = enabled)
            IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> copy(pinOutputArtifacts = enabled)
            IpekMcpPermission.FILE_BINDING -> copy(fileBinding = enabled)
            IpekMcpPermission.PROJECT_FILE_IO -> copy(projectFileIo = enabled)
            IpekMcpPermission.ARTIFACT_DOWNLOAD -> copy(artifactDownload = enabled)
            IpekMcpPermission.PROJECT_DATASTORE_WRITE -> copy(projectDatastoreWrite = enabled)
            IpekMcpPermission.UNATTENDED_AUTOMATION -> copy(unattendedAutomation = enabled)
            IpekMcpPermission.OPEN_CLOSE_PROJECTS -> copy(openCloseProjects = enabled)
            IpekMcpPermission.DASHBOARD_AUTHORING -> copy(dashboardAuthoring = enabled)
            IpekMcpPermission.DASHBOARD_BUILD -> copy(dashboardBuild = enabled)
            IpekMcpPermission.DASHBOARD_PUBLISHING -> copy(dashboardPublishing = enabled)
            IpekMcpPermission.DASHBOARD_DELETION -> copy(dashboardDeletion = enabled)
            IpekMcpPermission.PLAN_AUTHORING -> copy(planAuthoring = enabled)
        }
    }

    companion object {
        /**
         * Each constant maps to a distinct field, so every flag is written exactly once and the
         * order of the enum entries does not affect the result. For example, a permission whose
         * group has enabledByDefault false stays false, while one whose group is null ends up
         * true.
         */
        fun default(): IpekMcpPermissions {
            return IpekMcpPermission.entries.fold(none()) { permissions, permission ->
                // Permissions without a group are enabled by default
                val enabled = permission.group?.enabledByDefault ?: true
                permissions.withPermission(permission, enabled)
            }
        }

        /**
         * Spells out all 21 flags instead of relying on constructor defaults, because the first
         * ten have none. Both default() and allEnabled() use this value as their fold seed.
         */
        fun none(): IpekMcpPermissions {
            return IpekMcpPermissions(
                workflowAuthoring = false,
                destructiveWorkflowEdits = false,
                workflowDeletion = false,
                workerSourceAuthoring = false,
                workerBuild = false,
                workerInstall = false,
                marketplaceInstall = false,
                workerUninstall = false,
                runWorkflows = false,
                pinOutputArtifacts = false,
                fileBinding = false,
                projectFileIo = false,
                artifactDownload = false,
                projectDatastoreWrite = false,
                unattendedAutomation = false,
                openCloseProjects = false,
                dashboardAuthoring = false,
                dashboardBuild = false,
                dashboardPublishing = false,
                dashboardDeletion = false,
                planAuthoring = false
            )
        }

        /**
         * Runs the same fold as default() but ignores groups, so every flag in the result is true,
         * including those that default() leaves off.
         */
        fun allEnabled(): IpekMcpPermissions {
            return IpekMcpPermission.entries.fold(none()) { permissions, permission ->
                permissions.withPermission(permission, true)
            }
        }
    }
}
