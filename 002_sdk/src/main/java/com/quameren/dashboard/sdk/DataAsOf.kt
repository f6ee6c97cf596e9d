package com.quameren.dashboard.sdk

import java.time.Instant

/**
 * The latest application data observed while preparing a response.
 */
public sealed interface DataAsOf {
  public data class Known(val instant: Instant) : DataAsOf
  /**
   * Stands for "no instant observed", kept apart from every Known value.
   */
  public data object Unknown : DataAsOf
}
