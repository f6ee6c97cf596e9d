package com.quameren.workerplugin.sdk.annotations

/**
 * A parameter whose value is picked from a fixed list of [options].
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnumParam(
    val name: String,
    val description: String = "",
    val defaultValue: String = "",
    val options: Array<String> = [],
    val order: Int = Int.MAX_VALUE
)
