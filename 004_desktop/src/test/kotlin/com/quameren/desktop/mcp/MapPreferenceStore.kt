package com.quameren.desktop.mcp

import com.quameren.desktop.domain.preferences.PreferenceStore

/** In-memory preferences for tests. */
class MapPreferenceStore : PreferenceStore {
    val values = mutableMapOf<String, Any>()
    override fun getString(key: String, default: String): String = values[key] as? String ?: default
    override fun putString(key: String, value: String) { values[key] = value }
    override fun getStringOrNull(key: String): String? = values[key] as? String
    override fun getInt(key: String, default: Int): Int = values[key] as? Int ?: default
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun getBoolean(key: String, default: Boolean): Boolean = values[key] as? Boolean ?: default
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun contains(key: String): Boolean = key in values
    override fun remove(key: String) { values.remove(key) }
    override fun clear() = values.clear()
}
