package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanStore

class PackageExporter(
    private val planStore: ProjectPlanStore,
) {
    /** Loads the plan through the store. */
    suspend fun loadPlan(): DocumentSnapshot {
        // Each call goes to the store; nothing is cached here.
        return planStore.loadPlan()
    }
}
