package com.quameren.desktop.ui.screens.recordings

class NullItemKeyMapper(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws, even though the result is
        // discarded.
        items[index]
        // Every item maps to null.
        return null
    }
}
