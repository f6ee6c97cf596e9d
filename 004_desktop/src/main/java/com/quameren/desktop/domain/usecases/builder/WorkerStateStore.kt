/*
 * Builds default execution states for every worker in a workflow and saves each state as
 * pretty-printed JSON. Each state goes to a file in a state directory, named from its worker id.
 * initialStates only creates the directory and returns the states in memory, while save writes one
 * state at a time.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class WorkerStateStore(
  private val json: Json = Json { prettyPrint = true },
) {
  fun initialStates(
    workflow: Workflow,
    stateDir: File,
  ): Map<String, WorkerExecutionState> {
    stateDir.mkdirs()
    // If two workers share an id, associate keeps the later worker's entry.
    return workflow.workers.associate { worker ->
      worker.id to WorkerExecutionState(workerId = worker.id)
    }
  }

  fun save(state: WorkerExecutionState, stateDir: File) {
    val file = fileFor(state.workerId, stateDir)
    // Creating the directory here lets save work without a prior initialStates call.
    file.parentFile?.mkdirs()
    // Stamps lastUpdated on a copy at write time, leaving the caller's state unchanged.
    file.writeText(
      json.encodeToString(
        WorkerExecutionState.serializer(),
        state.copy(lastUpdated = System.currentTimeMillis()),
      ),
    )
  }

  private fun fileFor(workerId: String, stateDir: File): File {
    return File(stateDir, "${sanitizeFileName(workerId)}.json")
  }

  private fun sanitizeFileName(value: String): String {
    // Each character that is not a letter, digit, dot, underscore or hyphen becomes an underscore,
    // so "step 1/a" becomes "step_1_a".
    return value.replace(Regex("[^a-zA-Z0-9._-]"), "_")
  }
}
