package com.quameren.desktop.ui.screens.workflow

/**
 * A null fileTree means there is no tree to show; expandedPaths lists the paths shown open.
 */
data class FileTreeState(
    val fileTree: FileNode? = null,
    val expandedPaths: Set<String> = emptySet(),
    val isRefreshing: Boolean = false
)
