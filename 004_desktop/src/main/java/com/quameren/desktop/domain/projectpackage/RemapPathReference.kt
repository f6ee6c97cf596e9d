/*
 * Holds one import context so that its path remapping can be passed around as a single-method
 * object.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter.ImportContext

/**
 * Bound reference to [ImportContext.remapPath] on [context].
 */
private class RemapPathReference(
    private val context: ImportContext,
) {
    fun remapPath(value: String): String = context.remapPath(value)
}
