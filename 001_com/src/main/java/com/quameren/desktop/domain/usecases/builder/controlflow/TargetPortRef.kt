/*
 * Names one input port on one worker; equality compares both ids.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class TargetPortRef(
    val workerId: String,
    val inputPortId: String,
)
