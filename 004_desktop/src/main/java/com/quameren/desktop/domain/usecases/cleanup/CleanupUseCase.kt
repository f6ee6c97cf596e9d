package com.quameren.desktop.domain.usecases.cleanup

import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.usecases.plugincleanup.PluginCleanupUseCase

/**
 * The cleanup use case as the app module builds it: over the app's [SettingsRepository], with the
 * plugin manager's unload call run before installed plugin files are deleted.
 */
class CleanupUseCase(
    settingsRepo: SettingsRepository,
    unloadPlugins: suspend () -> Unit,
) : PluginCleanupUseCase(
    settings = settingsRepo as? PreferenceStore ?: SettingsRepositoryStore(settingsRepo),
    pluginUnload = unloadPlugins,
)

/** [PreferenceStore] calls passed on to a [SettingsRepository]. */
private class SettingsRepositoryStore(private val settings: SettingsRepository) : PreferenceStore {
    override fun getString(key: String, default: String): String = settings.getString(key, default)
    override fun putString(key: String, value: String) = settings.putString(key, value)
    override fun getStringOrNull(key: String): String? = settings.getStringOrNull(key)
    override fun getInt(key: String, default: Int): Int = settings.getInt(key, default)
    override fun putInt(key: String, value: Int) = settings.putInt(key, value)
    override fun getBoolean(key: String, default: Boolean): Boolean = settings.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)
    override fun contains(key: String): Boolean = settings.hasKey(key)
    override fun remove(key: String) = settings.remove(key)
    override fun clear() = settings.clear()
}
