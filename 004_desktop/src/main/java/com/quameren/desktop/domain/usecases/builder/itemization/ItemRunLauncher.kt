/*
 * Fixes every run-wide setting of an itemized worker once, so each item can be started with a
 * single call. runSuspend takes one ArtifactRef and hands it to RunPerItemExecutor.runItem, along
 * with the stored instance, workflow, schema, executor, folder context, workspace folder, store,
 * manifest builder, tracker, shared manifest map and abort flag. Only the item argument changes
 * between calls, so one launcher can serve the whole list.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.ItemizationResolution
import com.quameren.desktop.domain.usecases.builder.OutputManifestBuilder
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ItemFailurePolicy
import com.quameren.workerplugin.sdk.domain.WorkerItemization

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a single item through the per-item executor with the shared run settings.
 */
internal class ItemRunLauncher(
    private val itemRun: RunPerItemExecutor,
    private val items: List<ArtifactRef>,
    private val instance: WorkerInstance,
    private val workflow: Workflow,
    private val schema: WorkerPluginSchema,
    private val workerExecutor: WorkerExecutor2,
    private val folderContext: FolderExecutionContext,
    private val workspaceDir: File,
    private val resolution: ItemizationResolution,
    private val store: WorkerItemStore,
    private val manifestBuilder: OutputManifestBuilder,
    private val tracker: ItemRunTracker,
    private val builderOutputs: ConcurrentHashMap<String, WorkerOutputManifest>,
    private val itemization: WorkerItemization,
    private val run: AtomicBoolean,
    private val options: ItemizationOptions?,
) {
    /**
     * The position comes from the item's own index, while the total is the size of the full list
     * given at construction, so index 2 in a 5-item list reports 2 of 5. failFast is true only
     * when the failure policy is STOP, and the one shared AtomicBoolean is passed as the abort
     * flag for every item.
     */
    suspend fun runSuspend(item: ArtifactRef) {
        itemRun.runItem(
            item = item,
            index = item.index,
            count = items.size,
            instance = instance,
            workflow = workflow,
            schema = schema,
            executor = workerExecutor,
            context = folderContext,
            folder = workspaceDir,
            resolved = resolution,
            store = store,
            outputs = manifestBuilder,
            tracker = tracker,
            manifests = builderOutputs,
            failFast = itemization.onItemFailure ==
                    ItemFailurePolicy.STOP,
            aborted = run,
            reuse = options,
        )
    }
}
