/*
 * Describes one problem binding a named parameter; as a data class, equality compares all four
 * fields.
 */
package com.quameren.desktop.workerplugins

data class ParameterBindingIssue(
    val name: String,
    val code: String,
    val message: String,
    val fatal: Boolean
)
