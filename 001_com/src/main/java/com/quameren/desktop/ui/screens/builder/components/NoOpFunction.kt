/*
 * Function object that ignores any argument and always returns null.
 */
package com.quameren.desktop.ui.screens.builder.components

internal object NoOpFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
