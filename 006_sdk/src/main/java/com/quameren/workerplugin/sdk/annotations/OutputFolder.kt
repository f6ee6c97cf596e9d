package com.quameren.workerplugin.sdk.annotations

/**
 * Marks the property that holds an output folder path; [subfolderPattern] names the subfolder
 * created for each run.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class OutputFolder(
    val name: String,
    val description: String = "",
    val subfolderPattern: String = ""
)
