/*
 * Wraps one call to ImportChecklistStore.setItemDone with the file, item key and flag fixed at
 * construction, and returns its checklist or null.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.domain.projectpackage.ImportChecklistStore
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist

import java.io.File

class ChecklistLoader(
    private val file: File,
    private val itemKey: String,
    private val done: Boolean
) {
    suspend fun loadChecklist(): ProjectPackageImportChecklist? {
        return ImportChecklistStore.setItemDone(file, itemKey, done)
    }
}
