package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.ui.theme.AppColors
import com.quameren.desktop.ui.common.spotlight.spotlightTarget

/**
 * Tab row for workflow center pages.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun WorkflowCenterTabs(
    selectedPage: WorkflowTab,
    workflowPageLabel: String,
    isRunning: Boolean,
    latestRunStatus: WorkflowRunStatus?,
    hasWorkflowError: Boolean,
    onPageSelected: (WorkflowTab) -> Unit,
) {
    // Worked out once per composition and handed to every tab's label.
    val indicatorStatus = indicatorStatusOf(isRunning, latestRunStatus, hasWorkflowError)

    SecondaryTabRow(
        selectedTabIndex = selectedPage.ordinal,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        WorkflowTab.entries.forEach { tab ->
            val testTag = when (tab) {
                WorkflowTab.WORKFLOW -> "builder_workers_tab"
                WorkflowTab.CANVAS -> "builder_canvas_tab"
                WorkflowTab.EXECUTION_LOGS -> "builder_logs_tab"
            }
            Tab(
                selected = selectedPage == tab,
                onClick = { onPageSelected(tab) },
                modifier = Modifier.spotlightTarget(testTag),
                text = {
                    TabLabel(
                        tab = tab,
                        indicatorStatus = indicatorStatus,
                        workflowPageLabel = workflowPageLabel,
                    )
                },
            )
        }
    }
}

/**
 * Branch order sets precedence. An active run outranks everything, and a workflow error shows as
 * failed even when the latest run succeeded. Null (no indicator) when nothing is running, there is
 * no error, and the latest status is null or not listed below.
 */
private fun indicatorStatusOf(
    isRunning: Boolean,
    latestRunStatus: WorkflowRunStatus?,
    hasWorkflowError: Boolean,
): IndicatorStatus? = when {
    isRunning -> IndicatorStatus.RUNNING
    hasWorkflowError -> IndicatorStatus.FAILED
    latestRunStatus == WorkflowRunStatus.SUCCEEDED -> IndicatorStatus.SUCCEEDED
    latestRunStatus == WorkflowRunStatus.PARTIAL_SUCCESS -> IndicatorStatus.PARTIAL_SUCCESS
    latestRunStatus in setOf(
        WorkflowRunStatus.FAILED,
        WorkflowRunStatus.TIMED_OUT,
        WorkflowRunStatus.HUNG,
    ) -> IndicatorStatus.FAILED
    latestRunStatus in setOf(
        WorkflowRunStatus.CANCELLED,
        WorkflowRunStatus.INTERRUPTED,
    ) -> IndicatorStatus.CANCELLED
    else -> null
}

@Composable
private fun ExecutionLogsTabIndicator(
    indicatorStatus: IndicatorStatus?,
) {
    when (indicatorStatus) {
        null -> Unit
        // Running gets a 12dp spinner; settled states get an 8dp dot.
        IndicatorStatus.RUNNING -> CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            color = AppColors.runningColor(),
            strokeWidth = 2.dp,
        )
        IndicatorStatus.SUCCEEDED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.successColor(), CircleShape),
        )
        IndicatorStatus.PARTIAL_SUCCESS -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.warningColor(), CircleShape),
        )
        IndicatorStatus.FAILED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.errorColor(), CircleShape),
        )
        // Cancelled uses the same warning colour as partial success.
        IndicatorStatus.CANCELLED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.warningColor(), CircleShape),
        )
    }
}
