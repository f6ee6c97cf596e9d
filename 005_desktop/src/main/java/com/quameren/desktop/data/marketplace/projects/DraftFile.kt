/*
 * Pairs a package path string with a java.io.File source.
 */
package com.quameren.desktop.data.marketplace.projects

import java.io.File

data class DraftFile(val packagePath: String, val source: File)
