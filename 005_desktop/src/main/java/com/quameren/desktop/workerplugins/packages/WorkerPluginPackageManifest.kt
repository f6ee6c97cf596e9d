/*
 * Describes a plugin package as a serializable manifest holding its identity, version history,
 * classification and publisher metadata. Optional fields default to null, empty or a constant.
 * Both timestamps default to the clock at construction time, so a manifest built without them is
 * stamped with the current time. Nothing here ties latestVersion to the contents of versions.
 */
package com.quameren.desktop.workerplugins.packages

import kotlinx.serialization.Serializable

/**
 * 插件包清单文件 (Manifest)
 * 存储插件元数据和版本信息
 */
@Serializable
data class WorkerPluginPackageManifest(
    // 格式版本
    val packageFormatVersion: Int = CURRENT_PACKAGE_FORMAT_VERSION,

    // 插件基本信息
    val workerPluginId: String,
    val displayName: String,
    val description: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),

    // 版本信息
    val latestVersion: Int = 0,
    val versions: List<WorkerPluginVersionInfo> = emptyList(),

    /** 插件类型：worker / workflow */
    val kind: String = KIND_WORKER,

    /** 插件分类（默认 General） */
    val category: String = DEFAULT_CATEGORY,

    /** 标签列表 */
    val tags: List<String> = emptyList(),

    /** 图标标识 */
    val icon: String? = null,

    /** 主题色 */
    val color: String? = null,

    /** 发布者信息 */
    val publisher: WorkerPackagePublisher? = null,

    /** 许可证标识 */
    val license: String? = null,

    /** 版权声明 */
    val copyright: String? = null,

    /** 插件主页 URL */
    val homepage: String? = null,

    /** 运行时标识（默认 "jvm"） */
    val runtime: String = RUNTIME_JVM,

    /** 最低兼容应用版本 */
    val minAppVersion: String? = null
) {
    companion object {
        /**
         * New manifests get this value by default, while a decoded manifest keeps whatever version
         * it stored.
         */
        const val CURRENT_PACKAGE_FORMAT_VERSION = 2

        // 插件类型常量
        const val KIND_WORKER = "worker"
        /**
         * kind is a plain String, so this class does not reject values other than these two
         * constants.
         */
        const val KIND_WORKFLOW = "workflow"

        // 默认分类
        const val DEFAULT_CATEGORY = "General"

        // 运行时标识
        const val RUNTIME_JVM = "jvm"
    }
}
