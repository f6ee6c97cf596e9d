package com.quameren.workerplugin.sdk.annotations

/**
 * Marks a parameter as an advanced setting. With [defaultVisible] left false the field is
 * treated as advanced; `defaultVisible = true` keeps it among the regular fields.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Advanced(
    val defaultVisible: Boolean = false
)
