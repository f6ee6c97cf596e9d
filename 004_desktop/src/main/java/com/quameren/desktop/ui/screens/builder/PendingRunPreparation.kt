package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.ui.screens.workflow.BuilderPreparedRunUiModel
import com.quameren.desktop.ui.screens.workflow.SelectionTarget
import com.quameren.desktop.ui.screens.workflow.WorkflowNodeDetailDraft

/** The run prepared for review before it starts; the workflow screens' model under the builder's name. */
typealias PendingRunPreparation = BuilderPreparedRunUiModel

/** The worker or control whose detail panel is open. */
typealias FocusedNode = SelectionTarget

/** The open detail panel's draft. */
typealias DetailDraft = WorkflowNodeDetailDraft
