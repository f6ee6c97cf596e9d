package com.quameren.workerplugin.sdk.annotations

/** Hides the parameter while [property] holds the value [equals]. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class HideIf(
    val property: String,
    val equals: String
)
