package com.quameren.desktop.domain.usecases.builder.folder

import com.quameren.desktop.domain.usecases.builder.selection.ItemSelection

/** The item a folder execution runs for: the [ItemSelection] handed on through [FolderExecutionContext.itemSelection]. */
typealias ItemAttempt = ItemSelection
