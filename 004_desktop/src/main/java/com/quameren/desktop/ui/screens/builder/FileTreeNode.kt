package com.quameren.desktop.ui.screens.builder

/**
 * One entry of the project file tree. [children] holds the listed entries of a directory; it is
 * empty for files and for directories that were not expanded.
 */
data class FileTreeNode(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val children: List<FileTreeNode> = emptyList(),
)
