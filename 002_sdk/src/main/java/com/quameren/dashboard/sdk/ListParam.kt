package com.quameren.dashboard.sdk

/** Declares a list parameter. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ListParam(
    val name: String,
    val description: String = "",
    val minItems: Int = 0,
    val maxItems: Int = -1,
    val addButtonLabel: String = "Add Item",
    val order: Int = Int.MAX_VALUE,
)
