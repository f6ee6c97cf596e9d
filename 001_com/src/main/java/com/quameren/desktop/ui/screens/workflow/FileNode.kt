package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.ui.screens.builder.FileTreeNode

/** The project files panel's name for a [FileTreeNode]. */
typealias FileNode = FileTreeNode
