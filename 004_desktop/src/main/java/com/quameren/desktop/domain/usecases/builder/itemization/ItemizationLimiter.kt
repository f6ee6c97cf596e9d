package com.quameren.desktop.domain.usecases.builder.itemization

/**
 * The limiter that bounds how many items of run-per-item workers run at once. One instance is
 * shared by every run of the app, so all itemized workers draw from the same permits.
 */
typealias ItemizationLimiter = ConcurrencyLimiter
