/*
 * Wraps one checklist file and reads it through ProjectPackageImportChecklistStore on demand,
 * passing a null result straight back to callers.
 */
package com.quameren.desktop.ui.components

import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklistStore
import java.io.File

class ImportChecklistLoader(private val file: File) {
    suspend fun importChecklist(): ProjectPackageImportChecklist? = ProjectPackageImportChecklistStore.readChecklist(file)

}
