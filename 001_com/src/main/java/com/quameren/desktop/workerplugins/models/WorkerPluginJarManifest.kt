package com.quameren.desktop.workerplugins.models

/**
 * ### summary
 * Parsed representation of a worker plugin JAR manifest contract.
 *
 * ### DE
 * Geparste Darstellung des Worker-Plugin-JAR-Manifest-Vertrags.
 *
 * ### ZH
 * Worker 插件 JAR 清单契约的解析表示。
 */
data class WorkerPluginJarManifest(
    // Required manifest attributes
    val workerPluginClass: String,
    val workerPluginId: String,
    val pluginVersion: String,
    val pluginName: String? = null,
    val sdkVersion: String? = null,
    val pluginCategory: String? = null,
    val buildTimestamp: Long? = null,
    // Optional: whether the plugin uses a datastore
    val usesDatastore: Boolean? = null
) {
    /**
     * These strings are the keys looked up in the JAR manifest; changing one means JARs built with
     * the old name no longer match it.
     */
    companion object {
        // Constants matching the JAR manifest contract
        const val ATTR_WORKERPLUGIN_CLASS = "WorkerPlugin-Class"
        const val ATTR_WORKERPLUGIN_ID = "WorkerPlugin-Id"
        const val ATTR_WORKERPLUGIN_VERSION = "WorkerPlugin-Version"
        const val ATTR_WORKERPLUGIN_NAME = "WorkerPlugin-Name"
        const val ATTR_SDK_VERSION = "SDK-Version"
        const val ATTR_WORKERPLUGIN_CATEGORY = "WorkerPlugin-Category"
        /**
         * Backs buildTimestamp, which builtAt reads as epoch milliseconds.
         */
        const val ATTR_BUILD_TIMESTAMP = "Build-Timestamp"

        // Optional attribute: declares whether the plugin uses a datastore
        const val ATTR_USES_DATASTORE = "WorkerPlugin-UsesDatastore"
    }
}
