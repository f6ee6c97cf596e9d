/*
 * Moves files with Files.move and wraps the call in a retry loop. Retries happen only when retry
 * is set, which defaults to HostPlatform.isWindows(). Each retry pauses through onRetry, so a
 * caller can pass a non-sleeping callback.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.core.HostPlatform
import java.nio.file.AccessDeniedException
import java.nio.file.CopyOption
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path

@StabilityInferred(parameters = 1)
internal object FileMover {
  fun move(source: Path, target: Path, vararg options: CopyOption) {
    retryWithBackoff { Files.move(source, target, *options) }
  }

  // Makes up to five attempts on access-denied or plain file-system errors,
  // waiting 20 ms times the attempt number before each retry.
  fun <T> retryWithBackoff(
    retry: Boolean = HostPlatform.isWindows(),
    onRetry: (millis: Long) -> Unit = Thread::sleep,
    block: () -> T,
  ): T {
    var attempt = 1
    while (true) {
      try {
        return block()
      } catch (e: FileSystemException) {
        // Any other case rethrows the caught exception unchanged, including the failure on the
        // fifth attempt.
        val shouldRetry = retry && attempt < 5 && isRetryable(e)
        if (!shouldRetry) throw e
        // The pauses are 20, 40, 60 and 80 ms before attempts two to five, 200 ms in total.
        val millis = 20L * attempt
        onRetry(millis)
        attempt++
      }
    }
  }

  /**
   * Matches the exact FileSystemException class, so subclasses such as NoSuchFileException fail at
   * once; AccessDeniedException is the one subclass accepted.
   */
  private fun isRetryable(e: FileSystemException) =
    e is AccessDeniedException || e.javaClass == FileSystemException::class.java
}
