package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.InputBinding
import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key; InputBinding must itself be serializable for
 * this class to compile.
 */
@Serializable
// WorkflowInputBinding stores the source binding for one owned input.
data class WorkflowInputBinding(
    // workerId identifies the owning worker whose input is bound.
    val workerId: String,
    // inputPortId identifies the input route port receiving the value.
    val inputPortId: String,
    // binding describes where the input's value comes from.
    val binding: InputBinding
)
