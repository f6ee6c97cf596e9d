/*
 * Either a package file or a template id, as OpenRequestQueue parses them.
 */
package com.quameren.desktop.lifecycle

import java.io.File

sealed interface OpenRequest {
    data class PackageFile(val file: File) : OpenRequest
    data class Template(val templateId: String) : OpenRequest
}
