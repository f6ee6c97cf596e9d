package com.quameren.desktop.workerplugins.models

/**
 * ### summary
 * Non-fatal compatibility warning found during JAR inspection.
 *
 * ### DE
 * Nicht-schwerwiegende Kompatibilitätswarnung, die während der JAR-Inspektion gefunden wird.
 *
 * ### ZH
 * JAR 检查期间发现的非致命兼容性警告。
 */
data class WorkerPluginCompatibilityWarning(
    val code: String,
    val message: String
)
