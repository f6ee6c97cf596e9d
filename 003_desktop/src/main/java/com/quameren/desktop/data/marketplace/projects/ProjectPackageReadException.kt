/*
 * Failure while reading a project package, carrying a short code beside the message.
 */
package com.quameren.desktop.data.marketplace.projects

class ProjectPackageReadException(
    val code: String,
    message: String,
) : IllegalStateException(message)
