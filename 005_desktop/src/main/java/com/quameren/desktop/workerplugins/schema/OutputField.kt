package com.quameren.desktop.workerplugins.schema

/**
 * Declares an output folder property used by the operation.
 */
data class OutputField(
    /** The property name in the data class that stores the output folder path. */
    val propertyName: String,
    /** Human-readable label. */
    val displayName: String,
    /** Human-readable description. */
    val description: String,
    /** Subfolder pattern for this output. */
    val subfolderPattern: String,
)
