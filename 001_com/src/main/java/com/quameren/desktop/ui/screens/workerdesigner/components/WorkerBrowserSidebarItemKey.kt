package com.quameren.desktop.ui.screens.workerdesigner.components

/** Maps a list index to the key of the item at that index. */
class WorkerBrowserSidebarItemKey(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
