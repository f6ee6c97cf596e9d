package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.OutputPortRef

/**
 * Runtime input choices for one execution: the outputs that are unavailable and the selected
 * source of each exclusive input group. Default is [EMPTY], meaning no source is unavailable and
 * no exclusive group has a selected source.
 */
data class RuntimeInputSelection(
  /** Outputs that are unavailable at runtime, with their availability. */
  @JvmField
  val unavailableOutputRefs: Map<OutputPortRef, InputAvailability> = emptyMap(),
  /** Selected source for each exclusive input group, keyed by the group's id. */
  @JvmField
  val selectedExclusiveSourceByGroupId: Map<String, OutputPortRef> = emptyMap(),
) {
  companion object {
    val EMPTY: RuntimeInputSelection = RuntimeInputSelection()
  }

  /**
   * Any key in the map counts as unavailable, whatever its InputAvailability value.
   */
  fun isAvailable(ref: OutputPortRef): Boolean = ref !in unavailableOutputRefs

  /**
   * True when [ref] is available and is the selected source of every exclusive group that
   * targets the given input port and contains [ref].
   */
  fun canUseSource(
    ref: OutputPortRef,
    workflow: Workflow,
    targetWorkerId: String,
    targetInputPortId: String,
  ): Boolean {
    if (!isAvailable(ref)) return false
    // With no matching group, all() on an empty list returns true, so an ungrouped source is
    // usable.
    return workflow.exclusiveInputGroups
      .filter {
        // A group without a selected source blocks every one of its members, since null never
        // equals ref.
        it.targetWorkerId == targetWorkerId &&
          it.targetInputPortId == targetInputPortId &&
          ref in it.sources
      }
      .all { selectedExclusiveSourceByGroupId[it.id] == ref }
  }
}
