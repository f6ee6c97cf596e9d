/*
 * Serializable template metadata whose defaults fill any field missing from decoded input, paired
 * with two fixed file names.
 */
package com.quameren.desktop.tools

import kotlinx.serialization.Serializable

/**
 * Metadata for a single project template.
 */
@Serializable
data class ProjectTemplateSpec(
    val projectTemplateId: String = "",
    val version: Int = 0,
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val icon: String? = null,
    val color: String? = null,
    val license: String? = null,
) {
    /**
     * Companion constants are not constructor properties, so they never appear in serialized
     * output.
     */
    companion object {
        const val SPEC_FILE = "catalog.json"
        const val PACKAGE_FILE = "project.ipekproj"
    }
}
