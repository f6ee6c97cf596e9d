/*
 * Caps how many suspending blocks run at once with a semaphore, taking a permit before each block
 * and returning it afterwards.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Semaphore

@StabilityInferred(parameters = 0)
internal class ConcurrencyLimiter(
  permits: Int = 4,
) {
  /**
   * A permit count of zero or less becomes one.
   */
  private val semaphore = Semaphore(permits.coerceAtLeast(1))

  suspend fun <T> withPermit(block: suspend () -> T): T {
    semaphore.acquire()
    try {
      return block()
    } finally {
      semaphore.release()
    }
  }

  companion object
}
