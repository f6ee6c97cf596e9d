package com.quameren.desktop.workerplugins.models

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.File
import java.time.Instant

/**
 * ### summary
 * Represents a worker plugin JAR that has been successfully loaded and validated.
 *
 * ### EN
 * Contains the ClassLoader for class isolation, the resolved executor class,
 * and the parsed schema of the worker.
 *
 * ### DE
 * Repräsentiert eine Worker-Plugin-JAR, die erfolgreich geladen und validiert wurde.
 *
 * ### ZH
 * 表示已成功加载并验证的 Worker 插件 JAR。
 */
data class LoadedWorkerPlugin(
    /**
     * ### EN
     * Release identity derived from the JAR manifest contract.
     *
     * ### DE
     * Release-Identität, die aus dem JAR-Manifestvertrag abgeleitet wird.
     *
     * ### ZH
     * 从 JAR 清单契约派生的 release 标识。
     */
    val manifest: WorkerPluginJarManifest,

    /**
     * ### EN
     * The JAR file location on disk.
     *
     * ### DE
     * Der Speicherort der JAR-Datei.
     *
     * ### ZH
     * JAR 文件在磁盘上的位置。
     */
    val jarFile: File,

    /**
     * ### EN
     * ClassLoader that loaded the worker executor and its dependencies.
     *
     * ### DE
     * ClassLoader, der den Worker-Executor und seine Abhängigkeiten geladen hat.
     *
     * ### ZH
     * 加载 Worker 执行器及其依赖项的 ClassLoader。
     */
    val classLoader: ClassLoader,

    /**
     * ### EN
     * Resolved executor class.
     *
     * ### DE
     * Aufgelöste Executor-Klasse.
     *
     * ### ZH
     * 已解析的执行器类。
     */
    val executorClass: Class<out WorkerExecutor>,

    /**
     * ### EN
     * Parsed worker schema.
     *
     * ### DE
     * Geparstes Worker-Schema.
     *
     * ### ZH
     * 已解析的 Worker schema。
     */
    val schema: WorkerPluginSchema,

    /**
     * ### EN
     * When the JAR was loaded.
     *
     * ### DE
     * Wann die JAR geladen wurde.
     *
     * ### ZH
     * JAR 加载时间。
     */
    val loadedAt: Instant = Instant.now(),

    /**
     * ### EN
     * Whether this worker is built into the application JAR.
     *
     * ### DE
     * Gibt an, ob dieser Worker in der integrierten anwendungs-JAR enthalten ist.
     *
     * ### ZH
     * 表示此 Worker 是否内置于应用程序 JAR 中。
     */
    val isBuiltin: Boolean = false,

    /**
     * ### EN
     * Runtime/local worker type key.
     * For versioned plugins this differs from workerPluginId (e.g. "EXAMPLE_WORKER@1").
     *
     * ### DE
     * Laufzeit/lokaler Worker-Typ-Schlüssel.
     *
     * ### ZH
     * 运行时/本地 worker 类型键。
     */
    val runtimeWorkerTypeId: String = manifest.workerPluginId,

    /**
     * ### EN
     * `@N` slot number, by default parsed from the manifest version.
     *
     * ### DE
     * `@N`-Slot-Nummer, standardmäßig aus der Manifestversion geparst.
     *
     * ### ZH
     * `@N` 槽位号，默认从清单版本中解析。
     */
    val versionNumber: Int? = WorkerVersionKey.parseVersionNumber(manifest.pluginVersion),

    /**
     * ### EN
     * Non-fatal compatibility warnings detected during metadata inspection.
     *
     * ### DE
     * Nicht schwerwiegende Kompatibilitätswarnungen, die während der Metadatenprüfung erkannt wurden.
     *
     * ### ZH
     * 元数据检查期间检测到的非致命兼容性警告。
     */
    val compatibilityWarnings: List<WorkerPluginCompatibilityWarning> = emptyList()
) {
    /**
     * Always read from the manifest, so this release id cannot drift from it; runtimeWorkerTypeId
     * may differ from it.
     */
    val workerPluginId: String get() = manifest.workerPluginId

    val version: String get() = manifest.pluginVersion

    /**
     * Falls back to the raw manifest version whenever versionNumber is null; a slot number of 3
     * yields "v3".
     */
    val versionLabel: String
        get() = versionNumber?.let { "v$it" } ?: version

    /**
     * buildTimestamp is taken as epoch milliseconds, so 1000 becomes one second after the epoch; a
     * missing timestamp stays null.
     */
    val builtAt: Instant? get() = manifest.buildTimestamp?.let { Instant.ofEpochMilli(it) }

    /**
     * The manifest name wins whenever it is non-null, even if blank; the schema name is used only
     * when the manifest gives none.
     */
    val displayName: String
        get() = manifest.pluginName ?: schema.metadata.name

}
