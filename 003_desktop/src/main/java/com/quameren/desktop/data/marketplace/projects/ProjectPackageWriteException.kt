/*
 * Failure while writing a project package; JvmField exposes code as a plain Java field.
 */
package com.quameren.desktop.data.marketplace.projects

class ProjectPackageWriteException(
    @JvmField val code: String,
    message: String,
) : IllegalStateException(message)
