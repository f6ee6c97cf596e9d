/*
 * An IllegalStateException that carries a string error code beside its message.
 */
package com.quameren.desktop.dashboard

class DashboardException(
    val errorCode: String,
    message: String
) : IllegalStateException(message)
