package com.quameren.workerplugin.sdk.interfaces

/** Persistent key-value settings of one worker plug-in. */
interface WorkerPluginSettings {
    val pluginId: String

    fun putString(key: String, value: String)
    fun getString(key: String, default: String = ""): String
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int = 0): Int
    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long = 0L): Long
    fun putFloat(key: String, value: Float)
    fun getFloat(key: String, default: Float = 0f): Float
    fun putDouble(key: String, value: Double)
    fun getDouble(key: String, default: Double = 0.0): Double
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun hasKey(key: String): Boolean
    fun remove(key: String)
    fun clear()
}
