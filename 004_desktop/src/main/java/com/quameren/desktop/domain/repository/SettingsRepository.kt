package com.quameren.desktop.domain.repository

/**
 * Key-value app settings.
 */
interface SettingsRepository {
    fun getString(key: String, defaultValue: String): String
    fun putString(key: String, value: String)
    fun getStringOrNull(key: String): String?
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun hasKey(key: String): Boolean
    fun remove(key: String)
    fun clear()
}
