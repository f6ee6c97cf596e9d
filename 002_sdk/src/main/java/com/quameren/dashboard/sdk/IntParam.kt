package com.quameren.dashboard.sdk

/** Declares an Int parameter. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntParam(
    val name: String,
    val description: String = "",
    val defaultValue: Int = 0,
    val min: String = "",
    val max: String = "",
    val step: Int = 1,
    val order: Int = Int.MAX_VALUE,
)
