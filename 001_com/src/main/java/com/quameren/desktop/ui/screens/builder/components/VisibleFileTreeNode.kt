/*
 * Pairs a file tree node with its nesting depth.
 */
package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.ui.screens.workflow.FileNode

data class VisibleFileTreeNode(
  val node: FileNode,
  val depth: Int,
)
