package com.quameren.desktop.dashboard

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The defaults [DashboardActionService] uses for the host hooks of action steps: value and secret
 * lookups for HTTP actions, and the bridge that asks the app to open a run.
 */
class DashboardActionStepExecutor private constructor() {
    companion object {
        private val openRunRequests = MutableSharedFlow<DashboardOpenRunRequest>(extraBufferCapacity = 16)

        /** Requests to open a run in the workflow builder, posted by `OpenRun` steps. */
        val openRuns: SharedFlow<DashboardOpenRunRequest> = openRunRequests.asSharedFlow()

        /** A value lookup that knows no dashboard settings, so a named setting is refused. */
        fun secureLinkResolver(): (String) -> String = {
            throw DashboardException("SETTING_MISSING", "A required dashboard setting is missing.")
        }

        /** A secret lookup with no credential store, so a named secret is refused. */
        val GUARDED_PATH_RESOLVER: (String) -> String = {
            throw DashboardException("SECRET_MISSING", "A required dashboard secret is missing.")
        }

        /** Posts an open-run request (workflow id, run id) to [openRuns]. */
        fun highLevelDashboardPostBridge(): suspend (String, String) -> Unit = { workflowId, runId ->
            openRunRequests.emit(DashboardOpenRunRequest(workflowId, runId))
        }
    }
}

/** A dashboard's request to open one run of a workflow. */
data class DashboardOpenRunRequest(val workflowId: String, val runId: String)
