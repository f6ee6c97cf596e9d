package com.quameren.dashboard.sdk

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Declares a string property of a config object as a form field.
 *
 * [description] and [placeholder] default to empty. [multiline] asks for a
 * multi-line field, [password] for a masked one and [required] for a field
 * that must not be left blank. [defaultValue] pre-fills the field.
 *
 * [order] controls the field display order; fields left at the default
 * come last.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class StringParam(
	val name: String,
	val description: String = "",
	val defaultValue: String = "",
	val multiline: Boolean = false,
	val placeholder: String = "",
	val password: Boolean = false,
	val required: Boolean = false,
	val order: Int = Int.MAX_VALUE,
)
