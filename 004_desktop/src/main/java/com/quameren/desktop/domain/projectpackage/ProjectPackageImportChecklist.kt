package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageBlankedValue
import com.quameren.desktop.data.marketplace.projects.ProjectPackageCredential
import kotlinx.serialization.Serializable

/**
 * What an import needs you to finish by hand: the `.ipek/import-checklist.json` record
 * of workers to build, values to enter, schedules to switch on, dashboards to bring up
 * and notes.
 *
 * The name maps (`workerNames`/`workflowNames`/`dashboardNames`) give display names
 * for the ids in the list; an id missing from its map is shown as it is.
 */
@Serializable
data class ProjectPackageImportChecklist(
    val importedAt: Long,
    /** Display names of the files this list came from (merging appends with ", "). */
    val sourceName: String,
    val templateId: String? = null,
    val templateVersion: Int? = null,
    val workers: List<ChecklistWorker> = emptyList(),
    val credentials: List<ProjectPackageCredential> = emptyList(),
    val blankedValues: List<ProjectPackageBlankedValue> = emptyList(),
    /** Names of the schedules that arrived switched off. */
    val schedulesOff: List<String> = emptyList(),
    val dashboards: List<ChecklistDashboard> = emptyList(),
    /** Free-form note lines, shown verbatim. */
    val notes: List<String> = emptyList(),
    /** Keys of items marked done ([ProjectPackageImportChecklist.Companion.credentialKey] etc.). */
    val done: Set<String> = emptySet(),
    val hidden: Boolean = false,
    /** Workflow slug → the workflow's display name. */
    val workflowNames: Map<String, String> = emptyMap(),
    /** Dashboard id → the dashboard's display title. */
    val dashboardNames: Map<String, String> = emptyMap(),
    /** Worker id → the worker's display name. */
    val workerNames: Map<String, String> = emptyMap(),
) {

    /**
     * The checklist as displayable rows, in one fixed section order. A row is done
     * when its key is in [done].
     */
    fun rows(): List<ChecklistRow> = buildList {
        // ── Workers ── source-only workers to build (build_needed). Building creates
        // a new version, so the workflows using the old one must be switched to it.
        workers.filter { it.outcome == ProjectPackageImportChecklist.OUTCOME_BUILD_NEEDED }.forEach { w ->
            add(row(
                "worker:${w.pluginId}:${w.version}", ProjectPackageImportChecklist.SECTION_WORKERS,
                "Build ${w.displayName} v${w.version}: it arrived as source only. Building makes a new version, so switch the workflows that use v${w.version} to it afterwards. Your AI can do both, or open the worker in Builder.",
            ))
        }
        // ── Before running ── every credential field. Optional credentials say so.
        credentials.forEach { c ->
            val target = c.workflowSlug?.let { workflowNames[it] ?: it }
                ?: c.dashboardId?.let { "dashboard ${dashboardNames[it] ?: it}" }
                ?: "the project"
            // A dashboard id takes priority over the worker. When neither is set this is empty,
            // and the trim below removes the trailing space it would leave.
            val where = when {
                c.dashboardId != null -> "on its Settings page"
                c.worker != null -> "on worker '${workerNames[c.worker] ?: c.worker}'"
                else -> ""
            }
            // A blank label falls back to the dotted path, e.g. ["auth", "token"] gives
            // "auth.token".
            val what = c.label.ifBlank { c.paramPath.joinToString(".") }
            // For example: "Enter API key for the project." or "Enter token for Sync on worker
            // 'Fetcher' if you use it (optional)."
            val text = "Enter $what for $target $where".trim() +
                if (c.required) "." else " if you use it (optional)."
            add(row(
                ProjectPackageImportChecklist.credentialKey(c), ProjectPackageImportChecklist.SECTION_BEFORE_RUNNING,
                text,
            ))
        }
        // ── Values to fill ── blanked non-credential values; outside-file and
        // pinned-output values are inputs to choose instead.
        blankedValues.forEach { b ->
            val section = if (b.reason == "outside_file"
                || b.reason == "pinned_output"
            ) ProjectPackageImportChecklist.SECTION_FILES else ProjectPackageImportChecklist.SECTION_VALUES
            // The section alone picks the wording, so a reason that sends a value to Files to
            // choose also changes its text.
            val action = if (section == ProjectPackageImportChecklist.SECTION_FILES) "Choose the input for ${b.label}." else "Fill in ${b.label}."
            add(row(
                ProjectPackageImportChecklist.blankedValueKey(b), section,
                action,
            ))
        }
        // ── Schedules ──
        schedulesOff.forEach { name ->
            add(row(
                "schedule:$name", ProjectPackageImportChecklist.SECTION_SCHEDULES,
                "Switch on '$name' when the keys are entered.",
            ))
        }
        // ── Dashboards ── an activated dashboard with missing grants gets a line
        // naming them; a dashboard that is not active gets its own recipe line.
        dashboards.filter { it.state == ProjectPackageImportChecklist.DASHBOARD_ACTIVATED && it.missingGrants.isNotEmpty() }.forEach { d ->
            val missing = d.missingGrants
            // Actions are always listed in this order: Project DB write, workflow runs, hosts,
            // then any other grant name verbatim. Each missing grant lands in one branch, so the
            // list is never empty here.
            val grantActions = buildList {
                if ("datastoreWrite" in missing) add("write to the Project DB")
                // For example, "runsWorkflow:sync" with workflowNames["sync"] = "Nightly sync"
                // gives "'Nightly sync'"; a slug with no name is shown bare.
                val runs = missing.filter { it.startsWith("runsWorkflow:") }
                    .map { "'${workflowNames[it.removePrefix("runsWorkflow:")] ?: it.removePrefix("runsWorkflow:")}'" }
                // One run gives "run workflow 'A'"; three give "run workflows 'A', 'B' and 'C'".
                if (runs.isNotEmpty()) add("${if (runs.size == 1) "run workflow " else "run workflows "}${joinWithAnd(runs)}")
                val hosts = missing.filter { it.startsWith("networkHost:") }.map { it.removePrefix("networkHost:") }
                if (hosts.isNotEmpty()) add("reach ${joinWithAnd(hosts)}")
                addAll(missing.filter {
                    it != "datastoreWrite" && !it.startsWith("runsWorkflow:") && !it.startsWith("networkHost:")
                })
            }
            add(row(
                "dashboard-grants:${d.id}", ProjectPackageImportChecklist.SECTION_DASHBOARDS,
                "Dashboard '${d.title}' " +
                    "is active. If you want it to ${joinWithAnd(grantActions)}, " +
                    "allow that in its Parameters and permissions (the gear); " +
                    "until then those buttons are refused.",
            ))
        }
        // Dashboard rows are not kept in list order: every grants row comes first, then the
        // not-activated rows. An activated dashboard with no missing grants gets no row.
        dashboards.filter { it.state != ProjectPackageImportChecklist.DASHBOARD_ACTIVATED }.forEach { d ->
            val text = when (d.state) {
                ProjectPackageImportChecklist.DASHBOARD_NOT_RESTORED ->
                    "Dashboard '${d.title}' could not be restored: ${d.message.orEmpty()}"
                // A null message becomes empty text here and in the other branches.
                ProjectPackageImportChecklist.DASHBOARD_VIEW_CHECK_FAILED, ProjectPackageImportChecklist.DASHBOARD_BUILD_FAILED ->
                    "Dashboard '${d.title}' did not activate: ${d.message.orEmpty()} Ask your AI to fix and activate it."
                ProjectPackageImportChecklist.DASHBOARD_NEEDS_DATA ->
                    "Dashboard '${d.title}' shows Project DB data, which this project does not have yet. Run its workflows, then ask your AI to build and activate it."
                ProjectPackageImportChecklist.DASHBOARD_SETTINGS_REQUIRED ->
                    "Open dashboard '${d.title}' settings and fill: ${d.message.orEmpty()}. Then ask your AI to activate it."
                else -> "Dashboard '${d.title}' is not active yet. Ask your AI to build and activate it."
            }
            // The "dashboard:" key is separate from "dashboard-grants:", so marking one row done
            // never ticks the other.
            add(row("dashboard:${d.id}", ProjectPackageImportChecklist.SECTION_DASHBOARDS, text))
        }
        // ── Notes ── verbatim, keyed by position.
        notes.forEachIndexed { index, note ->
            add(row("note:$index", ProjectPackageImportChecklist.SECTION_NOTES, note))
        }
    }

    /** Open (not done) rows. */
    val remaining: Int get() = rows().count { !it.done }

    /** Merge [other] (an earlier import) beneath this; entries are de-duplicated, a
     *  dashboard of this list replaces the earlier one with the same id, done marks
     *  are combined and the merged list is shown again. */
    fun mergedAfter(other: ProjectPackageImportChecklist): ProjectPackageImportChecklist = copy(
        sourceName = if (other.sourceName == sourceName) sourceName else "${other.sourceName}, $sourceName",
        workers = (other.workers + workers).distinct(),
        credentials = (other.credentials + credentials).distinct(),
        blankedValues = (other.blankedValues + blankedValues).distinct(),
        schedulesOff = (other.schedulesOff + schedulesOff).distinct(),
        dashboards = other.dashboards.filter { d -> dashboards.none { it.id == d.id } } + dashboards,
        notes = (other.notes + notes).distinct(),
        done = other.done + done,
        hidden = false,
        workflowNames = other.workflowNames + workflowNames,
        dashboardNames = other.dashboardNames + dashboardNames,
        workerNames = other.workerNames + workerNames,
    )

    /**
     * A row counts as done only when its key is in done exactly as built here, so any change to a
     * key format leaves older done marks unmatched and their rows open again.
     */
    private fun row(key: String, section: String, text: String): ChecklistRow =
        ChecklistRow(key, section, text, done.contains(key))

    companion object {
        /** Path of the checklist file. */
        const val FILE_PATH = ".ipek/import-checklist.json"

        /** Largest checklist file size, in bytes. */
        const val MAX_BYTES = 64 * 1024

        // Rows carry these titles in the order rows() emits them. Files and Values rows come from
        // one loop and so are interleaved in blankedValues order.
        const val SECTION_WORKERS = "Workers"
        const val SECTION_BEFORE_RUNNING = "Before running"
        const val SECTION_VALUES = "Values to fill"
        const val SECTION_FILES = "Files to choose"
        const val SECTION_SCHEDULES = "Schedules"
        const val SECTION_DASHBOARDS = "Dashboards"
        const val SECTION_NOTES = "Notes"

        // Only build_needed produces a row; workers with every other outcome are listed but not
        // shown.
        const val OUTCOME_DOWNLOADED = "downloaded"

        const val OUTCOME_ALREADY_INSTALLED = "already_installed"

        const val OUTCOME_IMPORTED = "imported"

        const val OUTCOME_REUSED = "reused"

        /** Worker that arrived as source only and must be built. */
        const val OUTCOME_BUILD_NEEDED = "build_needed"

        const val DASHBOARD_ACTIVATED = "activated"

        // No branch of rows() names this state; it gets the generic "not active yet" line, as does
        // any unknown state.
        const val DASHBOARD_INACTIVE = "inactive"

        const val DASHBOARD_BUILD_FAILED = "build_failed"

        const val DASHBOARD_SETTINGS_REQUIRED = "settings_required"

        const val DASHBOARD_VIEW_CHECK_FAILED = "view_check_failed"

        const val DASHBOARD_NOT_RESTORED = "not_restored"

        const val DASHBOARD_NEEDS_DATA = "needs_data"

        /** Key of a credential item, as stored in [done]. */
        fun credentialKey(credential: ProjectPackageCredential): String =
            "credential:${credential.workflowSlug ?: credential.dashboardId}:${credential.worker.orEmpty()}:${credential.paramPath.joinToString(".")}"

        /** Key of a blanked value; the label tells apart values on the same paramPath. */
        fun blankedValueKey(value: ProjectPackageBlankedValue): String =
            "blank:${value.workflowSlug ?: value.dashboardId}:${value.worker.orEmpty()}:" +
                "${value.paramPath.joinToString(".")}:${value.label}"

        /** "a and b" / "a, b and c" — for naming several pending checks in one action. */
        private fun joinWithAnd(items: List<String>): String = when (items.size) {
            // Unreachable from the grants row, whose action list is never empty.
            0 -> ""
            1 -> items[0]
            else -> "${items.dropLast(1).joinToString(", ")} and ${items.last()}"
        }

        /** Message for an add that stopped partway, naming the parts that were added. */
        fun partialAddMessage(
            addName: String,
            stopped: String,
            added: List<String>,
        ): String = "Adding $addName stopped: ${stopped.trimEnd('.')}. " +
            "Only part of it was added: ${added.joinToString("; ")}. " +
            "Adding the file again adds another copy of everything, " +
            "so finish the rest by hand or with your AI, or remove these parts first."
    }
}
