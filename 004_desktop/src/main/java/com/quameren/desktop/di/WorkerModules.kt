/*
 * Koin wiring for the worker designer: workerModule applies defineWorkerModule, which registers a
 * singleton WorkerPluginSourceManager and a singleton WorkerDesignerViewModel. The view model
 * pulls its other collaborators from the container with get when it is first requested, so those
 * types must be bound in a loaded module by then.
 */
package com.quameren.desktop.di

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerViewModel
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.flow.first
import org.koin.core.module.Module
import org.koin.dsl.module

internal val workerModule = module { defineWorkerModule() }

private fun Module.defineWorkerModule() {
    // This same instance is the one passed to the view model below.
    single<WorkerPluginSourceManager> { WorkerPluginSourceManager() }
    single<WorkerDesignerViewModel> {
        // The registry is resolved once when the view model is built, but workflowRepository is
        // looked up again on each loadWorkflows call.
        val registry = get<RepositoryRegistry>()
        // The workflowsProvider lambda takes only the first emission of observeWorkflows, and
        // returns an empty list when no workflowRepository is set.
        WorkerDesignerViewModel(
            workerPluginManager    = get<WorkerPluginManager>(),
            workerPluginSourceManager = get<WorkerPluginSourceManager>(),
            workerPluginPackageManager = get<WorkerPluginPackageManager>(),
            workflowsProvider    = {
                registry.workflowRepository?.observeWorkflows()?.first() ?: emptyList()
            },
            analyticsService = get<AnalyticsTracker>(),
            workerTestRunService = get<WorkerTestRunner>(),
            workerTestFixtureStore = get<FixtureStore>(),
        )
    }
}
