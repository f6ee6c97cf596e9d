package com.quameren.desktop.data.services

/**
 * Wrapper carrying a [GradleSetupFailure] kind plus the raw captured gradle output and attempt
 * metadata. The message combines the failure kind, the exit code and the last error line of the output.
 */
class GradleProvisioningException(
    val kind: GradleSetupFailure,
    val exitCode: Int?,
    val output: String,
    val attempt: Int?,
    val elapsedMillis: Long,
) : IllegalStateException(buildMessage(kind, exitCode, output)) {

    private companion object {
        private fun baseMessage(kind: GradleSetupFailure, exitCode: Int?): String {
            // A null exit code drops the suffix entirely.
            val tail = if (exitCode != null) " (exit code $exitCode)" else ""
            return kind.message + tail
        }

        /**
         * Uses the last of the trailing error lines as a hint, e.g. "<kind message> (exit code 1):
         * <line>"; with no error line, the message ends in a period instead.
         */
        fun buildMessage(kind: GradleSetupFailure, exitCode: Int?, output: String): String {
            val lines = GradleOutputClassifier.lastErrorLines(output)
            val hint = lines.lastOrNull()
            return if (hint != null) "${baseMessage(kind, exitCode)}: $hint" else "${baseMessage(kind, exitCode)}."
        }
    }
}
