package com.quameren.desktop.ui.screens.workerdesigner.components

/** Maps a list index to the content type of the item at that index. */
class WorkerBrowserSidebarItemContentType(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw here before contentType is ever called.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
