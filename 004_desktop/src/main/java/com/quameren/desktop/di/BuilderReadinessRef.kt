/*
 * Exposes the workflow run coordinator's active-run check as one no-argument Boolean call.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator

/**
 * Wraps [WorkflowRunCoordinator.hasActiveRuns] as a function reference.
 */
private class BuilderReadinessRef(private val coordinator: WorkflowRunCoordinator) {
    fun checkReady(): Boolean = coordinator.hasActiveRuns()
}
