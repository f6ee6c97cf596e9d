/*
 * Wraps ImportChecklistStore.markCompleted as a file-to-checklist function, and a null result
 * passes straight through to the caller.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.domain.projectpackage.ImportChecklistStore
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import java.io.File

internal fun ChecklistFileLoader(f: File): ProjectPackageImportChecklist? = ImportChecklistStore.markCompleted(f)
