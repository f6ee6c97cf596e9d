package com.quameren.workerplugin.sdk.annotations

/**
 * A parameter that references the output of another worker; [acceptedWorkerTypes] limits which
 * workers may be picked.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class InputReference(
    val name: String,
    val description: String = "",
    val required: Boolean = false,
    val acceptedWorkerTypes: Array<String> = [],
    val order: Int = Int.MAX_VALUE
)
