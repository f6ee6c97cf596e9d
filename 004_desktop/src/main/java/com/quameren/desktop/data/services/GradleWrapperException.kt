/*
 * Carries a failed Gradle wrapper run's kind, exit code, captured output, signal and elapsed time,
 * with a message built from the kind's label, the exit code if known, and the output's last line.
 */
package com.quameren.desktop.data.services

class GradleWrapperException(
  @JvmField val kind: ErrorKind,
  @JvmField val exitCode: Int?,
  @JvmField val detail: String,
  @JvmField val signal: Int?,
  @JvmField val elapsedMillis: Long,
) : IllegalStateException(describeWithOutput(kind, exitCode, detail)) {

  private companion object {
    fun describeFailure(kind: ErrorKind, exitCode: Int?): String {
      // A null exit code adds nothing, so 1 gives "label (exit code 1)".
      val codePart = exitCode?.let { " (exit code $it)" }.orEmpty()
      return "${kind.label}$codePart"
    }

    fun describeWithOutput(kind: ErrorKind, exitCode: Int?, detail: String): String {
      // When detail has no lines, the message ends with a period instead.
      val summary = Category.splitLines(detail).lastOrNull()
      return if (summary != null) "${describeFailure(kind, exitCode)}: $summary"
      else "${describeFailure(kind, exitCode)}."
    }
  }
}
