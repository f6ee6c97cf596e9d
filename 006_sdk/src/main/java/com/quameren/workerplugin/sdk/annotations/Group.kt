package com.quameren.workerplugin.sdk.annotations

/** Places the parameter in the named group of the form. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Group(
    val name: String
)
