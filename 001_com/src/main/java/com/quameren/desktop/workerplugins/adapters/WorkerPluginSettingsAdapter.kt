package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginSettings
import com.russhwolf.settings.Settings

/**
 * Adapts the desktop [Settings] API to the local worker-plugin settings contract.
 *
 * All keys are automatically namespaced with the canonical plugin ID to prevent collisions.
 * A legacy fallback checks keys namespaced with the plugin's legacy IDs.
 *
 * Reads never delete legacy keys. If a value is retrieved from a legacy key, it is also
 * written to the canonical namespace so future reads use the canonical key.
 *
 * @param settings The underlying settings provider.
 * @param workerPluginId The worker-plugin ID, resolved to its canonical form.
 */
class WorkerPluginSettingsAdapter(
    private val settings: Settings,
    private val workerPluginId: String
) : WorkerPluginSettings {

    /** Canonical plugin ID for namespacing keys. */
    private val canonicalWorkerPluginId = WorkerIdResolver.canonicalPluginId(workerPluginId)

    /**
     * Reports the canonical ID, not the ID passed to the constructor.
     */
    override val pluginId: String
        get() = canonicalWorkerPluginId

    /**
     * For example, canonical ID "foo" and key "x" give "foo.x".
     */
    private fun namespacedKey(key: String) = "$canonicalWorkerPluginId.$key"

    private fun legacyNamespacedKeys(key: String): List<String> =
        WorkerIdResolver.legacyPluginIdsFor(canonicalWorkerPluginId).map { "$it.$key" }

    /**
     * Writes touch only the canonical key. Any leftover legacy value stays stored but is shadowed,
     * because reads check the canonical key first.
     */
    override fun putString(key: String, value: String) =
        settings.putString(namespacedKey(key), value)

    override fun getString(key: String, default: String): String =
        getWithLegacyFallback(key, default, settings::getString, settings::putString)

    override fun putInt(key: String, value: Int) =
        settings.putInt(namespacedKey(key), value)

    override fun getInt(key: String, default: Int): Int =
        getWithLegacyFallback(key, default, settings::getInt, settings::putInt)

    override fun putLong(key: String, value: Long) =
        settings.putLong(namespacedKey(key), value)

    override fun getLong(key: String, default: Long): Long =
        getWithLegacyFallback(key, default, settings::getLong, settings::putLong)

    override fun putFloat(key: String, value: Float) =
        settings.putFloat(namespacedKey(key), value)

    override fun getFloat(key: String, default: Float): Float =
        getWithLegacyFallback(key, default, settings::getFloat, settings::putFloat)

    override fun putDouble(key: String, value: Double) =
        settings.putDouble(namespacedKey(key), value)

    override fun getDouble(key: String, default: Double): Double =
        getWithLegacyFallback(key, default, settings::getDouble, settings::putDouble)

    override fun putBoolean(key: String, value: Boolean) =
        settings.putBoolean(namespacedKey(key), value)

    override fun getBoolean(key: String, default: Boolean): Boolean =
        getWithLegacyFallback(key, default, settings::getBoolean, settings::putBoolean)

    override fun hasKey(key: String): Boolean =
        settings.hasKey(namespacedKey(key)) || legacyNamespacedKeys(key).any { settings.hasKey(it) }

    override fun remove(key: String) {
        settings.remove(namespacedKey(key))
        // Legacy keys must be removed too. Otherwise getX and hasKey would bring the value back
        // through the legacy fallback.
        legacyNamespacedKeys(key).forEach { settings.remove(it) }
    }

    override fun clear() {
        // Clear all keys starting with our canonical or legacy namespaces
        val prefixes = listOf("$canonicalWorkerPluginId.") +
            WorkerIdResolver.legacyPluginIdsFor(canonicalWorkerPluginId).map { "$it." }
        // The matching keys are collected before any removal starts. The trailing dot in each
        // prefix keeps plugin "a" from clearing keys of plugin "ab".
        settings.keys.filter { settingsKey ->
            prefixes.any { prefix -> settingsKey.startsWith(prefix) }
        }.forEach { settings.remove(it) }
    }

    /**
     * Reads a value from the canonical key, falling back to keys namespaced with
     * the plugin's legacy IDs.
     *
     * Distinguishes "key present with falsy value" from "key absent" by using hasKey
     * before reading. This ensures false Boolean, 0 Int, 0.0 Float, etc. are returned
     * correctly when explicitly set, not treated as missing.
     *
     * If a value is retrieved from a legacy key, it is migrated to the canonical
     * namespace so future reads use the canonical key.
     */
    private fun <T> getWithLegacyFallback(
        key: String,
        default: T,
        getter: (String, T) -> T,
        setter: (String, T) -> Unit
    ): T {
        val nsKey = namespacedKey(key)
        if (settings.hasKey(nsKey)) {
            // Errors from the canonical read are not caught, unlike the legacy read below.
            return getter(nsKey, default)
        }
        // The order returned by legacyPluginIdsFor decides which legacy value wins when several
        // exist.
        val legacyKey = legacyNamespacedKeys(key).firstOrNull { settings.hasKey(it) }
        if (legacyKey != null) {
            // If reading the legacy key throws, the value is treated as absent and the default is
            // returned without migrating. Only the first legacy key found is tried; later legacy
            // keys are not consulted.
            val legacyValue = runCatching { getter(legacyKey, default) }.getOrNull()
            if (legacyValue != null) {
                setter(nsKey, legacyValue)
                return legacyValue
            }
        }
        return default
    }
}
