/*
 * Identifies who made a datastore call as one of four sealed variants, each giving a kind label, a
 * key and an optional scope. Dashboard and engine sources have a null scope, while agent and
 * worker sources return their key as scope. Worker sources also build node keys from workflow and
 * instance ids.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.workerplugin.sdk.ExecutionMode

public sealed interface RunSource2 {
    public val kind: String
    public val key: String
    public val scope: String?

    @StabilityInferred(parameters = 1)
    public data class DashboardSource(
        val dashboardId: String,
        @JvmField val projectId: String? = null,
    ) : RunSource2 {
        override val kind: String get() = "dashboard"
        override val key: String get() = "dashboard:$dashboardId"
        override val scope: String? get() = null
    }

    @StabilityInferred(parameters = 1)
    public data class AgentSource(
        val surface: String,
        val client: String? = null,
        @JvmField val projectId: String? = null,
    ) : RunSource2 {
        override val kind: String get() = "agent"
        override val key: String get() = "agent:$surface"
        override val scope: String get() = "agent:$surface"
    }

    @StabilityInferred(parameters = 1)
    public data object EngineSource : RunSource2 {
        override val kind: String get() = "engine"
        override val key: String get() = "engine"
        override val scope: String? get() = null
    }

    @StabilityInferred(parameters = 1)
    public data class WorkerSource(
        val workflowId: String,
        val runId: String,
        val workerInstanceId: String,
        val workerTypeId: String,
        val basePluginId: String,
        val workerVersion: Int? = null,
        val executionMode: ExecutionMode = ExecutionMode.WORKFLOW,
        val itemId: String? = null,
        val itemIndex: Int? = null,
        val itemKey: String? = null,
        val attempt: Int? = null,
    ) : RunSource2 {
        /**
         * Only WORKER_TEST yields "test"; every other mode, including the default WORKFLOW, yields
         * "worker".
         */
        override val kind: String get() = if (executionMode == ExecutionMode.WORKER_TEST) "test" else "worker"
        override val key: String get() = basePluginId
        override val scope: String get() = basePluginId

        /**
         * For workflowId "wf1" and workerInstanceId "w2" this gives "node:wf1:w2"; runId is not
         * included.
         */
        public fun nodeKey(): String = "node:$workflowId:$workerInstanceId"

        /**
         * Null when itemId is null; otherwise drops text up to the first "sha256:" (keeping all if
         * absent) and keeps 16 characters, so "sha256:abcdef0123456789ff" gives
         * "node:wf1:w2#item:abcdef0123456789".
         */
        public fun nodeItemKey(): String? = itemId?.let { "${nodeKey()}#item:${it.substringAfter("sha256:").take(16)}" }
    }

    /**
     * Empty companion, so extensions can be declared as members of RunSource2's companion.
     */
    public companion object
}

/** The name most of the datastore code uses for the actor of a Project DB call. */
typealias RunSource = RunSource2
