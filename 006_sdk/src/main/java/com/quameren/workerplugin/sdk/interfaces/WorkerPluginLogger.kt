package com.quameren.workerplugin.sdk.interfaces

/** Logs a worker's messages to the host's UI. */
interface WorkerPluginLogger {
    enum class Level { DEBUG, INFO, WARNING, ERROR }

    fun log(level: Level, message: String, throwable: Throwable? = null)

    fun debug(message: String) = log(Level.DEBUG, message, null)

    fun info(message: String) = log(Level.INFO, message, null)

    fun warning(message: String, throwable: Throwable? = null) = log(Level.WARNING, message, throwable)

    fun error(message: String, throwable: Throwable? = null) = log(Level.ERROR, message, throwable)
}
