/*
 * Looks up configuration values, trying every name in the process environment before reading any
 * .env file. Blank or whitespace-only values are skipped and the rest are trimmed. Directories are
 * tried in the order candidateDirectories gives, and the first non-blank match wins.
 */
package com.quameren.desktop.analytics

import io.github.cdimascio.dotenv.dotenv
import java.io.File

internal object EnvReader {
    // Process environment first, then the first readable .env file among the candidate directories.
    fun readFirstEnv(vararg names: String): String? =
        names.firstNotNullOfOrNull { System.getenv(it)?.trim()?.takeIf { value -> value.isNotBlank() } }
            ?: candidateDirectories().firstNotNullOfOrNull { directory ->
                if (File(directory, ".env").exists()) {
                    // A read or parse failure in one directory is swallowed, so the search moves
                    // on to the next candidate.
                    runCatching {
                        val environment = dotenv {
                            this.directory = directory
                            ignoreIfMissing = false
                        }
                        names.firstNotNullOfOrNull { name ->
                            environment.get(name)?.trim()?.takeIf { it.isNotBlank() }
                        }
                    }.getOrNull()
                } else {
                    null
                }
            }

    /**
     * The candidates are the working directory, its composeApp subfolder, its parent and its
     * grandparent. listOfNotNull drops missing parents near the filesystem root.
     */
    private fun candidateDirectories(): List<String> =
        listOfNotNull(
            System.getProperty("user.dir"),
            System.getProperty("user.dir") + "/composeApp",
            File(System.getProperty("user.dir")).parent,
            File(System.getProperty("user.dir")).parentFile?.parent,
        ).distinct()
}
