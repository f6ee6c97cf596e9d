/*
 * An exception that carries the failing script and its numeric error code.
 */
package com.quameren.desktop.dashboard

class DashboardFailure(
    val script: String,
    val errorCode: Int,
    message: String,
    cause: Throwable? = null,
) : DashboardException(message, cause)
