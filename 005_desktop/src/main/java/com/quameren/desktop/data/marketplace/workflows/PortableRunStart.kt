/*
 * Models where a portable run starts (the whole workflow, a worker or a control), with each
 * variant's SerialName as its serialized type tag.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PortableRunStart {
  @Serializable
  @SerialName("workflowStart")
  data object WorkflowStart : PortableRunStart()

  /**
   * A worker missing from the input decodes as an empty string.
   */
  @Serializable
  @SerialName("workerStart")
  data class WorkerStart(val worker: String = "") : PortableRunStart()

  @Serializable
  @SerialName("controlStart")
  data class ControlStart(val control: String = "") : PortableRunStart()
}
