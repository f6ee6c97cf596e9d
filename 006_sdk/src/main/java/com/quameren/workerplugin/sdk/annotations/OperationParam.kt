package com.quameren.workerplugin.sdk.annotations

/** Names and describes a parameter of a [UIOperation] function. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class OperationParam(
    val name: String,
    val description: String = ""
)
