package com.quameren.desktop.domain.workerplugin

import java.io.File
import java.security.MessageDigest

/**
 * Revision of a worker's source folder: SHA-256 over `build.gradle.kts` and every file under
 * `src/`, by relative path and content in path order. Fixtures, `.claude/` metadata and build
 * output do not count, so saving a fixture or building leaves the revision unchanged.
 */
fun workerSourceRevision(sourceDir: File): String =
    revisionOf(sourceDir, listOf(File(sourceDir, "build.gradle.kts")) + File(sourceDir, "src").walkTopDown().toList())

/**
 * Revision of all saved test fixtures of a worker: the same digest over everything under the
 * source folder's `fixtures/`, leaving out `.tmp-` staging and backup folders. Saving, replacing
 * or deleting any fixture changes it.
 */
fun workerFixtureRevision(sourceDir: File): String {
    val fixtures = File(sourceDir, "fixtures")
    return revisionOf(
        sourceDir,
        fixtures.walkTopDown()
            .onEnter { it == fixtures || !it.name.startsWith(".tmp-") }
            .toList(),
    )
}

private fun revisionOf(sourceDir: File, candidates: List<File>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val files = candidates
        .filter { it.isFile }
        .sortedBy { it.relativeTo(sourceDir).invariantSeparatorsPath }
    for (file in files) {
        digest.update(file.relativeTo(sourceDir).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
        digest.update(0)
        digest.update(file.readBytes())
        digest.update(0)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
