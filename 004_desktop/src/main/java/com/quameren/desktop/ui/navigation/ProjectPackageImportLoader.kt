/*
 * Builds a suspend lambda that reads the import checklist for the given file when run, not when
 * this factory is called.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.domain.projectpackage.ImportChecklistStore
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal fun ProjectPackageImportLoader(file: File): suspend CoroutineScope.() -> ProjectPackageImportChecklist? =
    { ImportChecklistStore.readChecklist(file) }
