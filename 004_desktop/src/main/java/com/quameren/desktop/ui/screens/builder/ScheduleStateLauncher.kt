/*
 * Builds a schedule definition from the editor's rules, name, enabled flag and overlap and
 * notification policies, then stores the scheduler's computed snapshot in stateHolder. The
 * database work runs on Dispatchers.IO under a lease on the project's existing database, and the
 * control state is always passed as ACTIVE; being suspend, it needs a coroutine caller.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScheduleStateLauncher(
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val scheduler: AutomationScheduler,
    private val workflow: Workflow,
    private val rules: SnapshotStateList<ScheduleRule>,
    private val name: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val overlap: MutableState<ScheduleOverlapPolicy>,
    private val notification: MutableState<ScheduleNotificationPolicy>,
    private val stateHolder: MutableState<AutomationSchedulePreview?>,
) {
    operator suspend fun invoke() {
        // A failure anywhere inside propagates to the caller without touching stateHolder, so the
        // old value survives.
        stateHolder.value = withContext(Dispatchers.IO) {
            manager.acquireExisting(project.id, File(project.folderPath))
                .use { lease ->
                    scheduler.computeSnapshot(
                        lease,
                        workflow.id,
                        buildDefinition(rules, name, enabled, overlap, notification),
                        AutomationControlState.ACTIVE,
                    )
                }
        }
    }
}
