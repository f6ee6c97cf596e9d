/*
 * Reports an invalid worker parameter as an IllegalArgumentException that carries only a message.
 */
package com.quameren.desktop.workerplugins

class InvalidWorkerParameterException(
    message: String
) : IllegalArgumentException(message)
