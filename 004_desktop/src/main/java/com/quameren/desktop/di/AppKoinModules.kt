/*
 * Declares the desktop app's Koin dependency graph as a single module in which every definition is
 * a `single`, so each type gets one shared instance per Koin application. Koin builds each
 * instance lazily the first time it is resolved, and every bare `get()` looks up a dependency by
 * the parameter's declared type. That is why definition order in the block does not matter. Two
 * definitions hand their consumers a version-resolver lambda backed by `RepositoryRegistry`.
 */
package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationEvents
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.usecases.builder.ConcurrencyLimiter
import com.quameren.desktop.domain.usecases.builder.WorkerStateStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationLimiter
import com.quameren.desktop.lifecycle.SleepBlocker
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.ui.screens.projects.ProcessExitHandler
import com.quameren.desktop.ui.screens.projects.ProjectListViewModel
import com.quameren.desktop.workerplugins.loader.JarManifestReader
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import org.koin.core.module.Module
import org.koin.dsl.module

object AppKoinModules {

    /**
     * The `module` block only registers factories; nothing is constructed until something resolves
     * a type from the started Koin container.
     */
    val appModule: Module = module {
        single { RepositoryRegistry() }

        single { ProjectWorkspaceGate() }
        single { WorkerStateStore() }
        // Registered under `LogStore` only, so resolving `MemoryLogStore` by its concrete type
        // finds no definition here.
        single<LogStore> { MemoryLogStore() }
        single { WorkerTypeRegistry() }
        single { ExecutorRegistry() }
        single { WorkerRuntimeManager(get()) }
        single { ConcurrencyLimiter() }
        single { WorkerPluginSchemaExtractor() }
        single { JarManifestReader() }
        single { WorkerPluginPackageManager(manifestReader = get()) }

        single {
            // The registry is resolved once, when this definition first runs. The resolver lambda
            // captures that instance, so every later call to it reaches the same
            // `RepositoryRegistry` singleton.
            val registry = get<RepositoryRegistry>()
            // The nine constructor arguments are positional, and each `get()` infers its type from
            // the parameter in that position. Reordering the constructor's parameters changes what
            // is injected here.
            WorkerPluginManager(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                { ids -> registry.resolvePinnedArtifacts(ids) },
                get(),
                get(),
            )
        }

        single { ProjectDbStore() }

        single {
            val registry = get<RepositoryRegistry>()
            // The `versionResolver` lambda uses the same captured-registry approach as the plugin
            // manager, so both resolve pinned artifacts through one shared `RepositoryRegistry`.
            WorkflowRunner(
                workerStateStore   = get(),
                executorRegistry   = get(),
                workerTypeRegistry = get(),
                analytics          = get(),
                versionResolver    = { ids -> registry.resolvePinnedArtifacts(ids) },
                concurrencyLimiter = get(),
                itemizationLimiter = get(),
            )
        }

        // Declared after `WorkflowRunner` even though the runner needs it; lazy resolution makes
        // this order harmless.
        single { ItemizationLimiter() }

        // Interactive manager primitives
        single { SleepBlocker() }
        single { AppWindowManager() }
        single { AutomationEvents() }
        single { AutomationStore(get()) }
        single { AutomationClient(get()) }
        single { AutomationPolicy(get()) }
        single {
            // The seven positional `get()` calls fill the first seven constructor parameters by
            // type, and `pluginManager` is passed by name.
            WorkflowRunCoordinator(
                get(), get(), get(), get(), get(), get(), get(),
                pluginManager = get(),
            )
        }
        // The scheduler resolves the runtime lazily, since the runtime itself depends on the scheduler
        single {
            // `get<AutomationRuntime>()` inside `releaseLease` runs on each invocation, not when
            // the scheduler is built. The first release therefore triggers construction of the
            // runtime singleton, and every later release reuses it. Each call requests a forced
            // reconcile.
            AutomationScheduler(
                store = get(),
                itemizer = get(),
                releaseLease = { get<AutomationRuntime>().requestReconcile(force = true) },
                analytics = get()
            )
        }
        // All seven dependencies are named arguments resolved by type when this singleton is first
        // requested.
        single {
            AutomationRuntime(
                database = get(),
                databaseManager = get(),
                builder = get(),
                config = get(),
                listener = get(),
                auditTrail = get(),
                activityLogger = get()
            )
        }

        // UI view models
        single { ProjectListViewModel(repository = get(), cleanupUseCase = get(), analytics = get(), exitHandler = ProcessExitHandler()) }
        // As a `single`, this view model is one instance shared by every screen that resolves it.
        // Its state therefore persists for the lifetime of the Koin application.
        single {
            WorkflowManagerViewModel(
                workflowUseCase = get(),
                workerTypeRegistry = get(),
                pluginManager = get(),
                preferencesStore = get(),
                eventLogger = get(),
                mcpRunTaskService = get(),
                analytics = get(),
                mutationSignal = get(),
                appSettings = get(),
                databaseManager = get(),
                workflowStore2 = get(),
                automation = get(),
                taskTracker = get(),
                agentControl = get()
            )
        }
    }
}
