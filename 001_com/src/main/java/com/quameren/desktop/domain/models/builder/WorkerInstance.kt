package com.quameren.desktop.domain.models.builder

import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Bir worker türünün kendi config objesini taşıyan örneği.
 *
 * `workerTypeId` -> worker türünün kimliği
 * `config`       -> Worker'a özel ayar objesi.
 */
@Serializable
data class WorkerInstance(
    val id: String = UUID.randomUUID().toString(),
    val workerTypeId: String,
    val config: WorkerConfig,
    val displayName: String? = null,
    /** Plugin kimliği; verilmezse `workerTypeId`'den türetilir. */
    val workerPluginId: String = WorkerVersionKey.basePluginId(workerTypeId),
    /** Sürüm numarası; verilmezse `workerTypeId`'den türetilir, null olabilir. */
    val workerVersion: Int? = WorkerVersionKey.versionNumber(workerTypeId),
    /** Config'in dayandığı şemanın hash'i; yoksa null. */
    val schemaHash: String? = null,
    /** Sürüm anahtarı başına saklanan `config` snapshot'ları. */
    val configSnapshots: Map<String, WorkerConfig> = emptyMap(),
) {
    /** Snapshot anahtarı: `workerVersion` varsa `v<n>`, yoksa `workerTypeId`. */
    fun snapshotKey(): String = workerVersion?.let { "v$it" } ?: workerTypeId

    /** `displayName` yoksa `workerTypeId`'nin son parçasından başlık biçiminde bir ad üretilir. */
    val effectiveDisplayName: String
        get() = displayName ?: workerTypeId
            .substringAfterLast('.')
            .replace('-', ' ')
            .split(' ')
            .joinToString(" ") { part ->
                part.replaceFirstChar { it.uppercaseChar() }
            }
}
