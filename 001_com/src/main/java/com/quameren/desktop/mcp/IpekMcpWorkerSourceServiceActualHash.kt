package com.quameren.desktop.mcp

import java.io.File

internal suspend fun actualHash(
    file: File,
    path: String,
    sourceId: String,
): String =
    when {
        file.exists() && file.isFile -> file.readText().sha256()
        // The path exists but is not a regular file, such as a directory, so it is rejected as
        // path_not_allowed.
        file.exists() ->
            throw IpekMcpWorkerSourceException(
                "Source path is not a file: $path",
                "path_not_allowed",
                sourceId,
                path,
            )

        // A missing file is reported with a fixed marker instead of a hash.
        else -> "absent"
    }
