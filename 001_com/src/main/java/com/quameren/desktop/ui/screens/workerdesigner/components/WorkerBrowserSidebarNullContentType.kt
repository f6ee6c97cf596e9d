package com.quameren.desktop.ui.screens.workerdesigner.components

/** Default content type for sidebar list items: every item has no content type. */
object WorkerBrowserSidebarNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
