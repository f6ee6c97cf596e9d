/*
 * Takes any argument, ignores it, and always returns null.
 */
package com.quameren.desktop.ui.screens.builder.components

internal object NoOpVoidFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
