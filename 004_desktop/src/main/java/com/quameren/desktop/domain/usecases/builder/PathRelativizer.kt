package com.quameren.desktop.domain.usecases.builder

import java.io.File

// Returns the path of [file] relative to [root] with '/' separators, or the absolute path of [file]
// when it lies outside [root] or cannot be resolved.
internal fun toRelativePath(file: File, root: File): String {
  return runCatching {
    val canonicalRoot = root.canonicalFile.toPath()
    val canonicalFile = file.canonicalFile.toPath()
    // Path.startsWith compares whole name elements, so /w2 is not under /w.
    if (canonicalFile.startsWith(canonicalRoot)) {
      // For example, root /w and file /w/x/y.txt give "x/y.txt".
      canonicalRoot.relativize(canonicalFile).toString().replace(File.separatorChar, '/')
    } else {
      file.absolutePath
    }
  }.getOrElse {
    file.absolutePath
  }
}
