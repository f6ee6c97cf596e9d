/*
 * File-private value holding a sha256 string and an optional entry count, defaulting to null.
 */
package com.quameren.desktop.domain.usecases.builder

private data class PreparedContentState(val sha256: String, val entryCount: Long? = null)
