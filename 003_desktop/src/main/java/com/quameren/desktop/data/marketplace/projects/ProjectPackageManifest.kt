/*
 * Describes the manifest of a project package archive and the fixed archive-relative layout of its
 * contents. Every manifest property has a default, so kotlinx.serialization can decode a manifest
 * JSON that omits any of them; a missing packageFormatVersion becomes the current format version.
 * The companion's path builders compose archive paths by joining a directory constant, the given
 * id and a file-name constant with '/' separators. A separate list names entries reserved inside a
 * native project directory.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.workerplugins.packages.WorkerPackagePublisher
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, an empty JSON object decodes to a project-kind manifest at
 * version 1, unvalidated, with empty lists and maps.
 */
@Serializable
data class ProjectPackageManifest(
    val packageFormatVersion: Int = CURRENT_PROJECT_PACKAGE_FORMAT_VERSION,
    val kind: String = KIND_PROJECT,
    val projectTemplateId: String? = null,
    val displayName: String = "",
    val description: String = "",
    val version: Int = 1,
    val publisher: WorkerPackagePublisher? = null,
    val validated: Boolean = false,
    val license: String? = null,
    val exportedWith: String? = null,
    val minAppVersion: String? = null,
    val createdAt: Long = 0L,
    val contents: ProjectPackageContents = ProjectPackageContents(),
    val requiredCredentials: List<ProjectPackageCredential> = emptyList(),
    val blankedValues: List<ProjectPackageBlankedValue> = emptyList(),
    val notes: List<String> = emptyList(),
    val entries: List<ProjectPackageEntry> = emptyList(),
    val handover: Boolean = false,
    val sourceProjectRoot: String? = null,
    val directories: List<String> = emptyList(),
    val inputPathMappings: Map<String, String> = emptyMap(),
) {
    /** True when the template id starts with the vendor prefix (case-insensitive). */
    val isVendorTemplate: Boolean
        get() = projectTemplateId != null &&
            projectTemplateId.startsWith(VENDOR_TEMPLATE_ID_PREFIX, ignoreCase = true)

    /**
     * Paths here are plain strings with '/' separators and no leading slash; ids are inserted
     * verbatim, without escaping.
     */
    companion object {
        const val KIND_PROJECT = "project"
        // Written without a leading dot, unlike the ".ipek" suffix that workerFilePath appends as
        // a literal.
        const val PACKAGE_EXTENSION = "ipekproj"

        /** Vendor template ids use `run.ipek.project.*`. */
        const val VENDOR_TEMPLATE_ID_PREFIX = "run.ipek.project."

        /** Current project package format version. */
        const val CURRENT_PROJECT_PACKAGE_FORMAT_VERSION = 2

        /** Archive-relative manifest path. */
        const val MANIFEST_PATH = "manifest.json"
        const val README_PATH = "README.md"

        /**
         * Archive-relative path of the project document. It is not part of
         * [RESERVED_PROJECT_PATHS].
         */
        const val DOCUMENT_PATH = "project/document.md"

        /**
         * Archive roots:
         *
         * ```
         * manifest.json
         * README.md
         * project/document.md
         * workflows/<id>/workflow.json
         * workflows/<id>/automation.json
         * workers/<id>.ipek
         * dashboards/<id>/source/Dashboard.kt
         * dashboards/<id>/source/authoring.json
         * dashboards/<id>/settings.json
         * files/...
         * files/_external/...
         * files/_pins/...
         * data/datastore.db
         * history/...
         * ```
         */
        const val WORKFLOWS_DIR = "workflows"
        const val WORKFLOW_FILE = "workflow.json"
        const val AUTOMATION_FILE = "automation.json"
        const val WORKERS_DIR = "workers"
        const val DASHBOARDS_DIR = "dashboards"
        // Includes a subdirectory, so dashboardSourcePath("d") yields
        // dashboards/d/source/Dashboard.kt.
        const val DASHBOARD_SOURCE_FILE = "source/Dashboard.kt"
        const val DASHBOARD_AUTHORING_FILE = "source/authoring.json"
        const val DASHBOARD_SETTINGS_FILE = "settings.json"
        const val FILES_DIR = "files"
        // Both this and PINS_FILES_DIR nest under FILES_DIR, so any path below either also starts
        // with files/.
        const val EXTERNAL_FILES_DIR = "files/_external"
        const val PINS_FILES_DIR = "files/_pins"
        // A single file path, not a directory; its file name matches the bare "datastore.db" entry
        // in RESERVED_PROJECT_PATHS.
        const val DATA_PATH = "data/datastore.db"
        const val HISTORY_DIR = "history"

        /** Archive-relative path of a workflow's definition file. */
        fun workflowFilePath(workflowId: String): String =
            "$WORKFLOWS_DIR/$workflowId/$WORKFLOW_FILE"

        // Shares the workflow's directory with workflowFilePath: for id "a" it gives
        // workflows/a/automation.json beside workflows/a/workflow.json.
        fun automationFilePath(workflowId: String): String =
            "$WORKFLOWS_DIR/$workflowId/$AUTOMATION_FILE"

        // The worker id becomes the file name, so "w1" gives workers/w1.ipek, with no per-worker
        // subdirectory.
        fun workerFilePath(workerId: String): String =
            "$WORKERS_DIR/$workerId.ipek"

        fun dashboardSourcePath(dashboardId: String): String =
            "$DASHBOARDS_DIR/$dashboardId/$DASHBOARD_SOURCE_FILE"

        fun dashboardAuthoringPath(dashboardId: String): String =
            "$DASHBOARDS_DIR/$dashboardId/$DASHBOARD_AUTHORING_FILE"

        // Settings sit directly under dashboards/<id>, beside the source/ subdirectory.
        fun dashboardSettingsPath(dashboardId: String): String =
            "$DASHBOARDS_DIR/$dashboardId/$DASHBOARD_SETTINGS_FILE"

        /** Reserved paths inside a native project directory. */
        val RESERVED_PROJECT_PATHS = listOf(
            "project.db",
            "project.db-wal",
            "project.db-shm",
            "project.db-journal",
            "datastore.db",
            "datastore.db-wal",
            "datastore.db-shm",
            "datastore.db-journal",
            ".ipek",
            WORKFLOWS_DIR,
            "imports",
            "exports",
        )
    }
}
