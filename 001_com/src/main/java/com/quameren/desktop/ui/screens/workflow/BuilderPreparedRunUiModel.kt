package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutItem

/**
 * With the default empty fanOut both none checks pass, so requiresFanOutAcknowledgement then
 * depends only on workers or controls: no workers and no executable controls gives false.
 */
data class BuilderPreparedRunUiModel(
    val workflowId: String,
    val workflowName: String,
    val workflowRevision: String,
    val runSpecHash: String,
    val workerNames: List<String>,
    val warningMessages: List<String>,
    val source: RunSource = RunSource.MANUAL_UI,
    val hasExecutableControls: Boolean = false,
    val fanOut: List<FanOutItem> = emptyList(),
    val largeFanOutAcknowledged: Boolean = false,
) {
    // True when there is something to run, no fan-out item blocks it,
    // and any large fan-out has been acknowledged.
    val requiresFanOutAcknowledgement: Boolean
        get() =
            (workerNames.isNotEmpty() || hasExecutableControls) &&
                fanOut.none { it.isBlocked() } &&
                fanOut.none { it.isLarge() && !largeFanOutAcknowledged }

}
