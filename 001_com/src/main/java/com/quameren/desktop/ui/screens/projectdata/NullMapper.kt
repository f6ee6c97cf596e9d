package com.quameren.desktop.ui.screens.projectdata

// Maps every item to no content type.
object NullMapper : (Any?) -> Any? {
    /**
     * Gives every item the same content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
