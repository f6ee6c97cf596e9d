/*
 * Declares a key-value settings store for strings, integers and booleans; the typed getters take a
 * default value, while getStringOrNull returns a nullable string instead.
 */
package com.quameren.desktop.domain.preferences

interface PreferenceStore {
    fun getString(key: String, default: String): String
    fun putString(key: String, value: String)
    fun getStringOrNull(key: String): String?
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun contains(key: String): Boolean
    fun remove(key: String)
    fun clear()
}
