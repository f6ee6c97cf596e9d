/*
 * Implements UiLogger2 with logging methods that do nothing and scoping methods that return the
 * same instance. Callers can chain tags, scope or color and log through it, and no entry is ever
 * recorded.
 */
package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/**
 * Logger that intentionally ignores all entries and scoping changes.
 */
class NoOpLogger : UiLogger2 {
    override fun info(tag: String, metadata: Map<String, Any>) {}
    override fun debug(tag: String, metadata: Map<String, Any>) {}
    override fun logRange(tag: String, current: Int, total: Int, metadata: Map<String, Any>) {}
    override fun logException(tag: String, throwable: Throwable?, metadata: Map<String, Any>) {}
    override fun warn(tag: String, metadata: Map<String, Any>) {}
    override fun withTags(vararg tags: String): UiLogger2 = this
    override fun withTag(tag: String): UiLogger2 = this
    override fun findScope(scope: String): UiLogger2 = this
    override fun withColor(color: Color?): UiLogger2 = this

}
