package com.quameren.workerplugin.sdk.annotations

/** Shows the parameter only while [property] holds the value [equals]. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ShowIf(
    val property: String,
    val equals: String
)
