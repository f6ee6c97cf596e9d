/*
 * Adapts one Settings instance to both the SettingsRepository and PreferenceStore interfaces, so
 * both read and write the same stored keys. Each override forwards its arguments unchanged to the
 * matching Settings call, with no caching or conversion.
 */
package com.quameren.desktop.data.workflow

import com.russhwolf.settings.Settings
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.domain.repository.SettingsRepository

/**
 * [Settings]-backed [SettingsRepository]; every method delegates to [settings].
 */
class SettingsPreferenceStore(
    private val settings: Settings,
) : SettingsRepository, PreferenceStore {
    override fun getString(
        key: String,
        defaultValue: String,
    ): String = settings.getString(key, defaultValue)

    override fun putString(
        key: String,
        value: String,
    ) = settings.putString(key, value)

    /**
     * Unlike getString, this returns null for an absent key, so callers can tell a missing key
     * from a stored value.
     */
    override fun getStringOrNull(key: String): String? = settings.getStringOrNull(key)

    override fun getInt(
        key: String,
        defaultValue: Int,
    ): Int = settings.getInt(key, defaultValue)

    override fun putInt(
        key: String,
        value: Int,
    ) = settings.putInt(key, value)

    override fun getBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean = settings.getBoolean(key, defaultValue)

    override fun putBoolean(
        key: String,
        value: Boolean,
    ) = settings.putBoolean(key, value)

    override fun hasKey(key: String): Boolean = settings.hasKey(key)

    /**
     * Same check as hasKey; both interface names map to Settings.hasKey.
     */
    override fun contains(key: String): Boolean = settings.hasKey(key)

    override fun remove(key: String) = settings.remove(key)

    /**
     * Removes every key in this Settings, whichever interface wrote it.
     */
    override fun clear() = settings.clear()
}
