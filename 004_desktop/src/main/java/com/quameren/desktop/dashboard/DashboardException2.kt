/*
 * Base unchecked exception for dashboard failures, with an optional cause.
 */
package com.quameren.desktop.dashboard

open class DashboardException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
