/*
 * Pairs a property name with a string value held in `equals`; the class has no logic of its own.
 */
package com.quameren.desktop.workerplugins.schema

data class ConditionalDisplay(
    val property: String,
    val equals: String,
)
