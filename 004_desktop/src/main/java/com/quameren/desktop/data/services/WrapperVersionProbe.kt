package com.quameren.desktop.data.services

import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * One suspend probe of `gradlew --version`, reporting progress through the
 * given progress sink.
 *
 * The blocking `process.waitFor()` runs inside
 * [kotlinx.coroutines.runInterruptible], so a cancelled parent coroutine
 * actually interrupts the wait. On cancellation the process tree is reaped
 * explicitly through [WorkerGradleBuildRunner.terminateProcessTree].
 */
internal class WrapperVersionProbe(
  private val onProgress: (Int) -> Unit,
) {
  suspend fun runSuspend(scope: CoroutineScope): Result<Unit> {
    val startedAt = System.currentTimeMillis()
    // Nothing has run yet, so the elapsed time is reported as zero.
    val installDir = GradleWrapperProvider.ensureExtracted() ?: return Result.failure(
      GradleWrapperException(
        ErrorKind.UNKNOWN,
        exitCode = null,
        detail = "The bundled Gradle wrapper is missing from this build.",
        signal = null,
        elapsedMillis = 0L,
      ),
    )
    val gradlew = File(installDir, GradleWrapperProvider.gradlewName)
    val pb = ProcessBuilder(
      HostPlatform.buildCommand(gradlew, listOf("--version", "--console=plain")),
    )
      .directory(installDir)
      .redirectErrorStream(true)
    WorkerGradleBuildRunner.addExtraToolDirsToPath(pb)

    val process = try {
      pb.start()
    } catch (e: Exception) {
      // Some exceptions have no message, so the class name stands in.
      val detail = e.message ?: e::class.simpleName
      return Result.failure(
        GradleWrapperException(
          ErrorKind.RUN,
          exitCode = null,
          detail = "The Gradle wrapper could not start: $detail",
          signal = null,
          elapsedMillis = System.currentTimeMillis() - startedAt,
        ),
      )
    }

    GradleWrapperProvider.activeProcess = process
    GradleWrapperProvider.installShutdownHookOnce()

    // Drain the merged stdout/stderr concurrently with waitFor so a full pipe
    // can't stall the wrapper; the collected output feeds the failure message.
    val reader = scope.async(Dispatchers.IO) { readOutput(process, onProgress) }
    try {
      // Exit is awaited before the reader, so the reader can drain what is left in the pipe and
      // the failure detail holds the full output.
      val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
      val output = reader.await()
      val result: Result<Unit> = if (exitCode == 0) {
        onProgress(100)
        Result.success(Unit)
      } else {
        // The classification depends on both the output text and whether the distribution is
        // already present.
        val kind = Category.classify(output.output, GradleWrapperProvider.isDistributionReady())
        Result.failure(
          GradleWrapperException(
            kind,
            exitCode = exitCode,
            detail = output.output,
            signal = output.signal,
            elapsedMillis = System.currentTimeMillis() - startedAt,
          ),
        )
      }
      return result
    } catch (e: CancellationException) {
      // Reap the whole process tree and stop the reader before rethrowing.
      WorkerGradleBuildRunner.terminateProcessTree(process)
      reader.cancel()
      // Rethrowing lets cancellation reach the parent instead of becoming a Result.
      throw e
    } finally {
      // This clears the handle after success, a failed exit code and cancellation alike.
      GradleWrapperProvider.activeProcess = null
    }
  }
}
