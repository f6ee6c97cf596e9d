/*
 * Turns a ControlAction into an exclusive input group definition, copying its route, join, target
 * and sources.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import java.util.UUID

object ExclusiveGroupFactory {

    /**
     * Without an explicit groupId each call gets a fresh random UUID; pass a fixed id to get
     * reproducible groups.
     */
    fun create(
        action: ControlAction,
        groupId: String = UUID.randomUUID().toString()
    ): WorkflowExclusiveInputGroup =
        WorkflowExclusiveInputGroup(
            groupId,
            action.routeId,
            action.joinId,
            action.targetWorkerId,
            action.targetInputPortId,
            action.sources
        )
}
