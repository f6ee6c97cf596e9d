package com.quameren.desktop.launch

import java.io.File

/**
 * Something Ipek was asked to open: a `.ipekproj` file passed on the command line,
 * or an `ipek://template/<id>` link.
 */
sealed interface OpenRequest {
    /** A `.ipekproj` project package to open, resolved to an absolute file. */
    data class PackageFile(val file: File) : OpenRequest

    /**
     * An `ipek://template/<id>` deep link naming the template to open.
     */
    data class Template(val templateId: String) : OpenRequest
}
