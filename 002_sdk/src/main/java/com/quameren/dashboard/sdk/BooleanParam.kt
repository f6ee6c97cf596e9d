package com.quameren.dashboard.sdk

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Declares a boolean parameter on a property, with a description, a default
 * value, labels for the true and false choices and a display order.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class BooleanParam(
    val name: String,
    val description: String = "",
    val defaultValue: Boolean = false,
    val trueLabel: String = "Yes",
    val falseLabel: String = "No",
    val order: Int = Int.MAX_VALUE
)
