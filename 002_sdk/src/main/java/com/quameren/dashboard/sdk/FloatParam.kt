package com.quameren.dashboard.sdk

/** Declares a Float parameter. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class FloatParam(
    val name: String,
    val description: String = "",
    val defaultValue: Float = 0f,
    val min: Float = -Float.MAX_VALUE,
    val max: Float = Float.MAX_VALUE,
    val step: Float = 0.1f,
    val decimals: Int = 2,
    val order: Int = Int.MAX_VALUE,
)
